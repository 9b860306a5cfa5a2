/*
 * Stand-in for the platform's Log: prints to standard error, filling each {} with the next
 * argument.
 */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        print("INFO", msg);
    }

    public void info(String format, Object... args) {
        StringBuilder msg = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            msg.append(format, from, at).append(arg);
            from = at + 2;
        }
        print("INFO", msg.append(format.substring(from)).toString());
    }

    public void error(String msg) {
        print("ERROR", msg);
    }

    public void error(Throwable e) {
        print("ERROR", e.toString());
        e.printStackTrace();
    }

    private void print(String level, String msg) {
        System.err.println(level + " " + name + " - " + msg);
    }
}
