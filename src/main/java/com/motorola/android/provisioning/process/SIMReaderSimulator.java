package com.motorola.android.provisioning.process;

import android.os.Message;

/**
 * Stands in for a SIM read. requestMMCICP sets fixed bytes and sends the given Message about one
 * second later on a separate thread.
 */
public class SIMReaderSimulator
{
    byte[]  settings = null;
    final Message message;

    public SIMReaderSimulator(Message _message)
    {
        message = _message;
    }

    public void requestMMCICP()
    {
        settings = new String("ABCDEFG").getBytes();

        Simulator simulator = new Simulator();
        simulator.start();
    }

    /**
     * Returns null until requestMMCICP has been called.
     */
    public byte[] getMMCICP()
    {
        return settings;
    }

    class Simulator extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                sleep(1000);
                message.sendToTarget();
                Log.info("##SIMReaderSimulator", " @ message sent from simulator!!!");
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }

        }
    }
}
