package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

public class DapBuildVoucherCommonUtil {
    /** The list cut into consecutive batches of at most size elements. */
    public static <T> List<List<T>> splitbatch(List<T> list, int size) {
        List<List<T>> batches = new ArrayList<>();
        for (int from = 0; from < list.size(); from += size) {
            batches.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return batches;
    }
}
