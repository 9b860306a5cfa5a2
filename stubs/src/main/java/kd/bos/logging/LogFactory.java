/*
 * Stand-in for the platform's LogFactory: a Log named after the class.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
