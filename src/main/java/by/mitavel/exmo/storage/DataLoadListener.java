/*
 * Callback receiving loaded data as a list of string-keyed rows.
 */
package by.mitavel.exmo.storage;

import java.util.ArrayList;
import java.util.HashMap;

public interface DataLoadListener {
    void onDataLoaded(ArrayList<HashMap<String, String>> data);
}
