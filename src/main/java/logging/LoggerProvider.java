package logging;

/** Gives loggers by name and logs profile-install outcomes. */
public interface LoggerProvider {
    LogTarget lookupBinding(String name);

    void logCompressedDiagnostic();

    /**
     * The code and data are passed on as given.
     */
    void logInstallResult(int code, Object data);
}
