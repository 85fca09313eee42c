package com.motorola.android.provisioning.process;

import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stands in for a SIM read. requestMMCICP sets the bytes of the SIM image file that the system
 * property provisioning.sim.image names, else fixed bytes, and sends the given Message about one
 * second later on a separate thread.
 */
public class SIMReaderSimulator
{
    public static final String SIM_IMAGE_PROPERTY = "provisioning.sim.image";
    byte[]  settings = null;
    final Message message;

    public SIMReaderSimulator(Message _message)
    {
        message = _message;
    }

    public void requestMMCICP()
    {
        settings = new String("ABCDEFG").getBytes();
        // The phone names a SIM image file through this property.
        String image = System.getProperty(SIM_IMAGE_PROPERTY);
        if (image != null) {
            try {
                settings = Files.readAllBytes(new File(image).toPath());
            } catch (IOException e) {
                Log.err("##SIMReaderSimulator", "Cannot read the SIM image " + image);
            }
        }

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
