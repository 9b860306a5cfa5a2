/*
 * An example start, not the platform's upgrade tool: does that tool's part and no more. Its
 * arguments are upgrade service class names; it creates each, calls beforeExecuteSqlWithResult
 * on all of them in order, then afterExecuteSqlWithResult on all, and prints each result. It
 * exits 1 when any service failed.
 */
package kd.bos.service.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.ExceptionUtils;

public class UpgradeRunner {
    public static void main(String[] args) {
        List<IUpgradeService> services = new ArrayList<>();
        boolean failed = false;
        for (String className : args) {
            try {
                services.add((IUpgradeService) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                System.out.println(className + ": not created\n" + ExceptionUtils.getExceptionStackTraceMessage(e));
                failed = true;
            }
        }
        for (String phase : new String[]{"before", "after"}) {
            for (IUpgradeService service : services) {
                String name = service.getClass().getName() + " " + phase;
                try {
                    UpgradeResult result = "before".equals(phase)
                            ? service.beforeExecuteSqlWithResult("", "", "ai", "")
                            : service.afterExecuteSqlWithResult("", "", "ai", "");
                    System.out.println(name + ": success=" + result.isSuccess() + "\nerrorInfo: "
                            + result.getErrorInfo() + "\nlog: " + result.getLog());
                    failed |= !result.isSuccess();
                } catch (Exception e) {
                    System.out.println(name + ": threw\n" + ExceptionUtils.getExceptionStackTraceMessage(e));
                    failed = true;
                }
            }
        }
        System.exit(failed ? 1 : 0);
    }
}
