package com.calvitro.app.config;

/** 
 * Creates a Thread that periodically calls a particular method.
 */
public class PeriodicWorker extends Thread  
{
    /**  
     * a period in milliseconds.
     */
    long intervalMillis = 5000;
    
    /** 
     * A Handler which is called periodically.
     */
    Handler listener;
    
    /**  
     * sets a period in milliseconds.
     */
    public void setIntervalMillis(long millis) 
    {
        intervalMillis = millis;
    }

    /**  
     * Return a period in milliseconds.
     */
    public long getIntervalMillis() 
    {
        return intervalMillis;
    }

    /**  
     * sets a Handler which is called periodically.
     */
    public void setListener(Handler listener) 
    {
        this.listener = listener;
    }

    /**  
     * Returns a Handler which is called periodically.
     */
    public Handler getListener() 
    {
        return listener;
    }

    /**
     * Calls the Handler periodically until this Thread is interrupted.
     */
    public void run() 
    {
        try 
        {
            while(!Thread.interrupted()) 
            {
                listener.handle(this);

                Thread.sleep(intervalMillis);
            }
        } 
        catch(InterruptedException e) 
        {
        }
    }

    /**
     * cancels this PeriodicWorker.
     */
    public boolean cancel() 
    {
        try 
        {
            interrupt();

            return isInterrupted();
        } 
        catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * Constructor with interval in millis and callback Handler.
     * 
     * @param intervalMillis a timer interval in milli seconds.
     * @param listener a instance of Handler which will be called periodically.
     */
    public PeriodicWorker(long intervalMillis, Handler listener) 
    {
        this.intervalMillis = intervalMillis;
        this.listener       = listener;
        setDaemon(true);
    }

    /**
     * Constructor with callback Handler. The period is 5000 msec as default.
     * 
     * @param listener a instance of Handler which will be called periodically.
     */
    public PeriodicWorker(Handler listener) 
    {
        this.intervalMillis = 5000;
        this.listener       = listener;
        setDaemon(true);
    }
}
