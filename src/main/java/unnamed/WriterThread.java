/*
 * Calls NetworkClient.flushOutgoing on its own thread, started by the constructor, and waits up to
 * 100 ms between passes, so queued packets go out after about that delay at most. stop() clears
 * the volatile field to end the loop at its next check. Any exception, an interrupted wait
 * included, prints a localized message and closes the client.
 */
package unnamed;

import main.GameResources;

final class WriterThread implements Runnable
{
    private volatile Thread       thread;
    private final NetworkClient client;


    public WriterThread( NetworkClient pClient )
    {
        super();
        client = pClient;
        thread = new Thread( this );
        thread.start();
    }


    public final void stop()
    {
        thread = null;
    }


    /**
     * 
     * @see java.lang.Runnable#run()
     */
    public final void run()
    {
        Thread currentThread = Thread.currentThread();
        while( currentThread == thread )
        {
            try
            {
                NetworkClient.flushOutgoing( client );
                synchronized( this )
                {
                    wait( 100 );
                }
            }
            catch( Exception pException )
            {
                System.out.println( GameResources.localizedStrings[315] );
                client.close();
            }
        }
    }
}
