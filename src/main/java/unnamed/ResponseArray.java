package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list value of a push server message (its JSON array), with the conversions to and from plain
 * lists.
 */
public class ResponseArray extends ArrayList<Object> {

    public ResponseArray(Collection<?> values) {
        super(values);
    }

    /**
     * The value as an array, or null when it is not a list.
     */
    public static ResponseArray asArray(Object value) {
        return value instanceof Collection ? new ResponseArray((Collection<?>) value) : null;
    }

    /**
     * Each value as its text.
     */
    public static ArrayList<String> toStringList(ResponseArray array) {
        ArrayList<String> list = new ArrayList<String>();
        for (Object value : array) {
            list.add(String.valueOf(value));
        }
        return list;
    }

    public static ResponseArray toArray(List<String> list) {
        return new ResponseArray(list);
    }
}
