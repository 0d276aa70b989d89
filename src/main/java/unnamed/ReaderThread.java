/*
 * Calls NetworkClient.readIncoming in a loop on its own thread, started by the constructor,
 * yielding between frames. stop() only clears the volatile field, so the loop ends after the
 * current, possibly blocking, read returns. Any exception prints a localized message and closes
 * the client, which in turn calls stop().
 */
package unnamed;

import main.GameResources;

final class ReaderThread implements Runnable
{
    private volatile Thread       thread;
    private final NetworkClient client;


    public ReaderThread( NetworkClient pClient )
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
                NetworkClient.readIncoming( client );
                Thread.yield();
            }
            catch( Exception pException )
            {
                pException.printStackTrace();
                System.out.println( GameResources.localizedStrings[316] );
                client.close();
            }
        }
    }
}
