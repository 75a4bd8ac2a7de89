// Stand-in for the platform's kd.bos.logging.LogFactory: hands out a plain logger that writes errors to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        private StderrLog(String name) {
            this.name = name;
        }

        /**
         * Info messages are dropped in this stub, unlike the platform's logger, which records
         * them.
         */
        @Override
        public void info(String message) {
        }

        @Override
        public void error(String message) {
            System.err.println("ERROR " + name + " - " + message);
        }

        @Override
        public void error(String message, Throwable throwable) {
            error(message);
            if (throwable != null) {
                throwable.printStackTrace();
            }
        }

        @Override
        public void error(String message, Object... args) {
            StringBuilder text = new StringBuilder(String.valueOf(message));
            for (Object arg : args) {
                text.append(' ').append(arg);
            }
            error(text.toString());
        }
    }
}
