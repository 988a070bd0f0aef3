package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.tools.tetool.config.Run;
import com.soltatra.tools.tetool.config.SimpleCommand;

import java.lang.reflect.Method;

/**
 * Run implementation that loads and runs the target class through a newly
 * created class loader, set as the thread's context class loader for the
 * duration of the run.
 */
public final class LegacyBCRunner extends Run {

    /**
     * Runner for the install configurator command.
     */
    public static final LegacyBCRunner INSTALL_CONFIGURATOR = new LegacyBCRunner(
            "com.soltatra.tools.tetool.crypto.legacybc.InstallConfigurator", true);

    /**
     * Private, so the only instances are the public constants.
     */
    private LegacyBCRunner(final String classname, final boolean command)
    {
        super(classname, command);
    }

    /**
     * Loads the target class with a new class loader and runs it, either as a
     * command or through its main method, then restores the original context
     * class loader.
     *
     * @param cmd The command name.
     * @param args The command arguments.
     * @throws Exception
     */
    @Override
    public void run(final String cmd, final String[] args) throws Exception
    {
        Thread curThread = Thread.currentThread();
        ClassLoader originalLoader = curThread.getContextClassLoader();
        ClassLoader cmdLoader = this.getNewClassLoader();
        try {
            // This is set before the target class is loaded, so code that relies on the context
            // loader sees cmdLoader.
            curThread.setContextClassLoader(cmdLoader);
            Class clazz = findAvailableClass(cmdLoader, m_classNames);
            if(m_isCommandSubclass) {
                // The class must be a SimpleCommand with an accessible no-argument constructor.
                SimpleCommand cmdobj = (SimpleCommand)clazz.newInstance();
                cmdobj.run(cmd, args);
            }
            else {
                Method method = clazz.getMethod("main", String[].class);
                // Wrapping in Object[] passes args as the single String[] parameter rather than
                // spreading it as varargs.
                method.invoke(null, new Object[] {args});
            }
        }
        finally {
            // The original loader is restored even when the command throws.
            curThread.setContextClassLoader(originalLoader);
        }
    }
}
