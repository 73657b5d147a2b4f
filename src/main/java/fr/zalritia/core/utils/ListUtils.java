/*
 * Static helpers that compare lists of values: an intersection of several Long lists, a test for
 * any shared element, and a test that every element of one list occurs in another. Each works by
 * nested scanning with contains or Objects.equals.
 */
package fr.zalritia.core.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * Keeps, source by source, the elements of the next list that are already in the running
     * result, and skips null sources. Example: [1,2,3], [2,3,4], [3,2] gives [2,3] and then [3,2].
     * Order and duplicates follow the later list, and a single source is returned as the same list
     * object.
     */
    public static List<Long> intersect(List<List<Long>> sources) {
        List<Long> out;
        if(sources.size() == 0){
            out = new ArrayList<>();
        } else {
            out = sources.get(0);
            List<Long> buff = new ArrayList<>();
            for (int i = 1; i < sources.size(); i++) {
                List<Long> tmpPaths = sources.get(i);
                if(tmpPaths != null) {
                    for (int j = 0; j < tmpPaths.size(); j++) {
                        Long idPath = GetterUtil.getLong(tmpPaths.get(j));
                        if (out.contains(idPath)) {
                            buff.add(idPath);
                        }

                    }
                    out = buff;
                    buff = new ArrayList<>();
                }
            }
        }
        return out;
    }

    /**
     * Returns true on the first pair equal under Objects.equals, so an empty list on either side
     * gives false.
     */
    public static <T> boolean hastSameElement(List<T> l1, List<T> l2){
        for (T t1: l1) {
            for (T t2: l2) {
                if(java.util.Objects.equals(t1, t2)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * return true si toute les variables de l2 sont égales à (ou on un equivalent) de l1
     */
    public static <T> boolean equals(List<T> l1, List<T> l2){
        // An empty l2 gives true. Each element of l2 needs only one match in l1, so [1,1] against
        // [1] gives true.
        for (T t2: l2) {
            boolean found = false;
            for (T t1: l1) {
                if(java.util.Objects.equals(t1, t2)){
                    found = true;
                    break;
                }
            }
            if(!found){
                return false;
            }
        }
        return true;
    }
}
