package kd.fi.v2.fah.constant;

import kd.bos.db.DBRoute;

public class FAHCommonConstant {
    /** The route of the FAH tables. */
    public static final DBRoute FAH = DBRoute.of("ai");
}
