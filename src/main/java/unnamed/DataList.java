package unnamed;

import java.util.ArrayList;

/**
 * A list of PushMessages, such as the "feeds" of a media feature.
 */
public class DataList extends ArrayList<PushMessage> {

    private static final long serialVersionUID = 1L;

    public DataList() {
    }
}
