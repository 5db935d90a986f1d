/*
 * Keeps the progress listener and configuration shared by the command-line tools, and reports
 * progress to that listener as a count plus a percentage of a maximum. Reporting does nothing when
 * no listener is set, and an IOException from the listener ends the run as a user abort.
 */
package org.brarimex.filters3.tools;

import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;

public class AbstractCmdTool
{
    private ProcessStatusListener listener;
    private Configuration configuration;

    public ProcessStatusListener getListener()
    {
        return listener;
    }

    public void setListener(ProcessStatusListener listener)
    {
        this.listener = listener;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }

    protected void speak(int count, int max, String message)
    {
        if (getListener() == null)
        {
            return;
        }

        // Integer percentage, truncated: count 3 of max 8 gives 37. A max of 0 reports 0 instead
        // of dividing by zero.
        int percentage = max == 0 ? 0 : (int) ((double) count * 100.0 / (double) max);

        try
        {
            getListener().listen(count, percentage, message);
        }
        catch (IOException ex)
        {
            // The unchecked UserAbortException lets a listener failure stop the run; Convert.main2
            // turns it into exit code 2.
            throw new UserAbortException();
        }
    }
}
