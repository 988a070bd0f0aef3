package com.soltatra.space.tools.config.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for running system commands.  This class can be used to startup
 * sub processes and capture their output.
 */
class SystemProcess
{
    /**
     * Flag to enable debugging output
     */
    static final boolean DEBUG = Boolean.getBoolean( SystemProcess.class.getName() + ".DEBUG" );
    /**
     * Path to the shell used to run complex system commands
     */
    private static final String SHELL_COMMAND = "/bin/sh";

    /**
     * Set once exec is attempted and never cleared, so each instance runs at most one process.
     */
    private boolean m_hasRun = false;
    private String m_command = null;
    /**
     * If arguments passed into the exec version of the Runtime class, which
     * handles quoting/etc for us
     */
    private String m_args[] = null;
    private File m_dir = null;
    private boolean m_isComplexCommand = false;

    private InputStreamHandler m_stdOutHandler;
    private InputStreamHandler m_stdErrHandler;
    private Thread m_stdOutThread;
    private Thread m_stdErrThread;
    private Process m_process;

// paths to search for commands we try to run on a unix platform
    private final static List<String> UNIX_PATH = new ArrayList<String>();
    static {
        UNIX_PATH.add( "/bin" );
        UNIX_PATH.add( "/usr/bin" );
        UNIX_PATH.add( "/usr/local/bin" );
        UNIX_PATH.add( "/opt/local/bin" );
        UNIX_PATH.add( "/opt/bin" );
        UNIX_PATH.add( "/sbin" );
        UNIX_PATH.add( "/usr/sbin" );
        UNIX_PATH.add( "/usr/local/sbin" );
        UNIX_PATH.add( "/opt/local/sbin" );
        UNIX_PATH.add( "/opt/sbin" );
        
    }

    /**
     * Constructor
     *
     * @param command The command to run (String will be tokenized)
     * @param dir The directory in which process should run
     */
    public SystemProcess( String command, File dir )  {
        if (null == command || command.trim().equals(""))
            throw new IllegalArgumentException("Command cannot be null or empty");

        m_command = command;
        m_dir = dir;
        // A pipe or redirect needs a shell, so such commands are fed to /bin/sh. Any other command
        // is split on whitespace by Runtime.exec, with no quote handling.
        if (command.indexOf('|') != -1 || command.indexOf('>') != -1)
            m_isComplexCommand = true;
    }

    /**
    * Constructor
    *
    * @parma command The command to run (String will be tokenized)
    */
    public SystemProcess( String command ) {
        this( command, null );
    }

    /**
    * Constructor
    * @param args the command followed by its arguments, passed to the
    * process without further tokenizing.
    * @param dir The directory in which process should run
    * 
    */
    public SystemProcess( String args[], File dir ) {
        if( null == args || args.length < 1 ) {
            throw new IllegalArgumentException( "Args cannot be null or empty" );
        }

        m_args = args;
        m_dir = dir;
    }

    public SystemProcess( String args[] ) {
        this( args, null );
    }

    /**
     * Set the handler used to process data on the stdout stream
     *
     * @param handler InputStreamHandler to process data
     *
     */
    public void setStdOutHandler( InputStreamHandler handler )
    {
        // A handler can be set only once and must be set before exec. exec fills any empty slot
        // with a discarding handler, so a later call trips this assertion when assertions are
        // enabled.
        assert m_stdOutHandler == null;
        m_stdOutHandler = handler;
    }

    /**
     * Set the handler used to process data on the stderr stream
     *
     * @param handler InputStreamHandler to process data
     *
     */
    public void setStdErrHandler( InputStreamHandler handler )
    {
        assert m_stdErrHandler == null;
        m_stdErrHandler = handler;
    }

    /**
     * Set the handlers used to process data on the stdout and stderr streams
     *
     * @param stdOutHandler InputStreamHandler to process stdou data
     * @param stdErrHandler InputStreamHandler to process stderr data
     *
     */
    public void setStdIoHandlers( InputStreamHandler stdOutHandler, InputStreamHandler stdErrHandler )
    {
        setStdOutHandler( stdOutHandler );
        setStdErrHandler( stdErrHandler );
    }

    /**
     * Returns stdout stream handler
     * @return the stdout stream handler
     */
    public InputStreamHandler getStdOutHandler() {
        return m_stdOutHandler;
    }

    /**
     * Returns stderr stream handler
     * @return the stderr stream handler
     */
    public InputStreamHandler getStdErrHandler(){
        return m_stdErrHandler;
    }

    /**
     * Start the process running and close its standard input.  A Process can only
     * be run once, calling this method more than once will fail.
     *
     * @throws IllegalStateException if this process has already been run
     * @throws IOException if an error occurs trying to run this process
     */
    public synchronized void exec() throws IllegalStateException, IOException
    {
        // The process's stdin is closed at once. For a shell command, that end of input lets the
        // shell run the text already written to it and then exit.
        ConfStreamUtil.close( execWithStdIn() );
    }

    /**
     * Start the process running, returning a reference to the OutputStream tied
     * to the processes InputStream.  A Process can only be run once, calling
     * this method more than once will fail.
     *
     * @return an OutputStream to the standard input of the process
     * @throws IllegalStateException if this process has already been run
     * @throws IOException if an error occurs trying to run this process
     */
    public synchronized OutputStream execWithStdIn() throws IllegalStateException, IOException
    {
        if ( m_hasRun )
        {
            throw new IllegalStateException( "This process has already been run" );
        }

        try
        {
            m_process = runtimeExec();
            Process process = m_process;

            // If no handlers were registered prior to exec, register an input
            // handler that just discards data from the stream
            if ( m_stdOutHandler == null ) {
                m_stdOutHandler = new DiscardInputHandler();
            }

            // Both streams are drained on their own threads even when nobody wants the data,
            // because a child blocked on a full output pipe would never exit.
            m_stdOutThread = new HandlerThread( "SystemProcess: stdout", m_stdOutHandler, process.getInputStream() );

            m_stdOutThread.start();

            // If no handlers were registered prior to exec, register an input
            // handler that just discards data from the stream
            if ( m_stdErrHandler == null )
            {
                m_stdErrHandler = new DiscardInputHandler();
            }

            m_stdErrThread = new HandlerThread( "SystemProcess: stderr", m_stdErrHandler, process.getErrorStream() );

            m_stdErrThread.start();

            m_hasRun = true;

            // The caller owns the returned stream and must close it. Until then, a shell command
            // keeps waiting for more input.
            return process.getOutputStream();
        }
        finally
        {
            // Also set in finally, so a failed start still counts as a run and exec cannot be
            // retried on this instance.
            m_hasRun = true;
        }

    }

    /*
     * Thread used to handle InputStream data from a Process (stdout or stderr)
     * using an InputStreamHandler
     */
    private class HandlerThread extends Thread
    {

        InputStreamHandler m_handler;
        InputStream m_inputstream;

        /*
         * Constructor
         *
         * @param name Name of the new thread
         * @param handler InputStreamHandler to process data on this stream
         * @param inputStream InputStream from a Process
         *
         */
        HandlerThread( String name, InputStreamHandler handler, InputStream inputStream )
        {
            super( name );
            m_handler = handler;
            m_inputstream = inputStream;
        }

        public void run()
        {
            try
            {
                // A handler exception is traced and ends this thread; it never reaches waitFor.
                m_handler.handle( m_inputstream );
            }
            catch ( Exception e )
            {
                Dbg.trace( e );
            }
        }

    }

    /**
     *  Wait for this process to finish processing.  Method exec() must be called
     *  before calling this method.  This method will cause the current thread to
     *  block until this process has finished processing.
     *
     * @return the return code returned by the process upon finishing
     * @throws IllegalStateException If method exec() was not called before
     *         calling this method
     * @throws InterruptedException if the current thread is interrupted while waiting
     */
    public synchronized int waitFor() throws InterruptedException
    {
        if ( !m_hasRun )
        {
            throw new IllegalStateException( "This process has not been run yet." );
        }

        // The exit code alone is not enough. The handler threads are joined afterwards so that
        // captured output is complete when this returns.
        int returnCode = m_process.waitFor();

        // Wait for the threads that pull data from the process streams
        m_stdOutThread.join();
        m_stdErrThread.join();

        return returnCode;
    }

    public int execAndWait() throws IllegalStateException, IOException, InterruptedException
    {
        // exec closes stdin, so this suits only commands that need no input.
        exec();
        return waitFor();
    }

    /**
     * Destroy the {@link Process} associated with this {@link SystemProcess}.
     * Failure is ignored.
     */
    public void safeDestroy() {
        // Does nothing before exec, and any Throwable from destroy is ignored.
        if (null != m_process) try { m_process.destroy(); } catch (Throwable t) {}
    }

    /**
    *
    * Try to use an absolute path to the given executable.  On windows, the OS
    * will search paths for the executable.  Sometimes unix tries to honor the
    * spirit of this, but doesn't quite get there.  Unix will not search for
    * the executable if there is no slash in the first arg.
    * 
    * @param exe
    * @return the applicable absolute path to the exe.  worst case it will just
    * return the given executable if we couldn't find an absolute path.
    */
    public static String absolutePathForExecutable( String exe ) {
        // On Windows the name is returned unchanged and the OS searches its own path.
        if( SystemUtil.isWindows() )
            return exe;
        
        // The first match in UNIX_PATH order wins, so /bin shadows /usr/bin. A match must be an
        // existing regular file; execute permission is not checked.
        for ( String pathToTry : UNIX_PATH ) {
            File possibleExecutable = new File( pathToTry + '/' + exe );
            
            if ( possibleExecutable.exists() && possibleExecutable.isFile() )
                return possibleExecutable.getAbsolutePath();
        }

        // default. worst case this will fail in a way we would have failed anyway
        return exe;
    }

    /**
     * This is a helper metod for running the commands from command or from args.
     * @return gives a Process back to the caller of that command.
     * @throws IOException
     */
    private Process runtimeExec() throws IOException {
        Process process=null;

        if(null != m_command){
            // Tracing is on only when the system property named after this class plus ".DEBUG" is
            // "true".
            if ( DEBUG )
            {
                Dbg.trace( "SystemProcess: executing '" + m_command + "'" );
            }

            if (m_isComplexCommand){
                // The shell starts with no arguments and reads the command from stdin. Stdin is
                // not closed here, so exec, or the caller of execWithStdIn, decides when the shell
                // sees end of input.
                process = Runtime.getRuntime().exec( SHELL_COMMAND,
                    null, m_dir );

                OutputStream os = process.getOutputStream();

                // getBytes encodes with the platform default charset.
                os.write( m_command.getBytes() );
                os.flush();

            }
            else {
                process = Runtime.getRuntime().exec( m_command,
                    null, m_dir );

            }
        }
        else{
            if ( DEBUG )
            {
                Dbg.trace( "SystemProcess: executing '" );
                for( int i=0; i<m_args.length; i++ ) {
                    Dbg.out( m_args[i] + " " );
                }
                Dbg.trace( "'" );
            }

            // The args reach the process exactly as given, with no tokenizing or quoting.
            process = Runtime.getRuntime().exec( m_args, null, m_dir );
        }

        return process;
    }

    /**
     * Handles output from a Process and does nothing with it.
     *
     */
    public static class DiscardInputHandler implements InputStreamHandler
    {

        private static final int READ_BUFFER_LENGTH = 4096;
        private boolean m_debug = false;

        /**
         * Constructor
         *
         */
        public DiscardInputHandler()
        {
            this( false );
        }

        /**
         * Constructor
         *
         * @param debug Enables output to stdout from incoming stream
         */
        public DiscardInputHandler( boolean debug )
        {
            m_debug = debug;
        }

        public void handle( InputStream inputStream )
        {

            // The stream is read to its end so the child never blocks on this pipe, and it is
            // closed in finally.
            InputStream input = new BufferedInputStream( inputStream );

            try
            {

                byte[] buf = new byte[READ_BUFFER_LENGTH];
                int read = 0;

                while( ( read = input.read( buf ) ) != -1 )
                {

                    if ( m_debug )
                    {
                        for ( int i = 0; i < read; i++ )
                        {
                            // Each byte is cast to a char on its own, so multi-byte text prints as
                            // separate bytes.
                            System.out.print( (char) buf[i] );
                        }
                    }

                }

            }
            catch ( IOException e )
            {
                Dbg.trace( e );
            }
            finally
            {
                ConfStreamUtil.close( input );
            }
        }
    }

    /**
     * Keeps a copy of all data pulled off the input stream of a Process
     *
     */
    public static class CaptureInputHandler implements InputStreamHandler
    {

        private ByteArrayOutputStream m_os;

        /**
         * Constructor
         *
         * @param bufferSize size of the buffer to use
         */
        public CaptureInputHandler( int bufferSize )
        {
            m_os = new ByteArrayOutputStream( bufferSize );
        }

        /**
         * Constructor
         */
        public CaptureInputHandler()
        {
            m_os = new ByteArrayOutputStream();
        }

        public void handle( InputStream inputStream )
        {

            InputStream input = new BufferedInputStream( inputStream );

            try
            {
                ConfStreamUtil.copy( input, m_os );
            }
            catch ( IOException e )
            {
                Dbg.trace(e);
            }
            finally
            {
                ConfStreamUtil.close( input );
                // Closing a ByteArrayOutputStream has no effect, so getBytes and copyTo still
                // return the captured data afterwards.
                ConfStreamUtil.close( m_os );
            }
        }

        /**
         * Closes the capture buffer
         */
        public void finish() throws IOException
        {

            if ( m_os != null )
            {
                m_os.close();
            }

        }

        /**
         * Get the internal data as a byte array
         *
         * @return data pulled from the stream
         */
        public byte[] getBytes()
        {
            // Returns a copy of the data. Call it after waitFor so the handler thread has finished
            // writing.
            return m_os.toByteArray();
        }

        /**
         * Write the data pulled from the stream to an OutputStream
         *
         * @param os stream to write to
         */
        public void copyTo( OutputStream os ) throws IOException {
            InputStream is =null;
            try {
                is = new ByteArrayInputStream( m_os.toByteArray() );
                // Copies a snapshot of the captured data; os is neither flushed nor closed.
                ConfStreamUtil.copy( is, os );
            }

            finally
            {
                ConfStreamUtil.close(is);
            }

            
        }

    }

    public interface InputStreamHandler
    {

        /**
         * Called on its own thread with the raw process stream. Reading to end of stream keeps the
         * process from stalling on a full pipe.
         */
        public void handle( InputStream inputStream );
    }

}
