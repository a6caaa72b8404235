/*
 * Acts as the process-wide holder of the shared session, media, link, cloud, log and debug state,
 * plus play and stream configuration. getInstance creates the instance lazily with double-checked
 * locking. releaseInstance resets every state object under the class lock and then drops the
 * instance, so the next getInstance builds a fresh one. releaseState resets the state objects in
 * place, while play and stream config are final and never reset here.
 */
package com.draletro.core.datacenter;

import android.util.Log;

import com.draletro.core.common.log.VIULogger;

public class DataCenter {

    /**
     * Volatile so that a thread which sees a non-null instance in the unlocked check also sees its
     * fully constructed fields.
     */
    private static volatile DataCenter instance = null;
    private Session     session;
    private MediaState   mediaState;
    private LinkState     linkState;
    private CloudState   cloudState;
    private LogState       logState;
    private DebugConfig debugConfig;
    private final PlayConfig playConfig = new PlayConfig();
    private final StreamConfig streamConfig = new StreamConfig();

    private DataCenter() {
        session = new Session();
        mediaState = new MediaState();
        linkState = new LinkState();
        cloudState = new CloudState();
        logState = new LogState();
        debugConfig = new DebugConfig();
    }

    public static DataCenter getInstance(){
        if (instance == null) {
            synchronized (DataCenter.class) {
                if (instance == null) {
                    VIULogger.water(Log.DEBUG, "DataCenter", "API-> createInstance");
                    instance = new DataCenter();
                }
            }
        }

        return instance;
    }

    public static void releaseInstance() {
        synchronized (DataCenter.class) {
            if (instance != null) {
                VIULogger.water(Log.DEBUG, "DataCenter", "API-> releaseInstance");
                // The instance is non-null inside the lock, so this call only fetches it. State is
                // reset before the reference is cleared.
                DataCenter.getInstance().releaseState();
                instance = null;
            }
        }
    }

    public LinkState getLinkState() {
        return linkState;
    }

    public CloudState getCloudState() {
        return cloudState;
    }
    /**
     * Locks the same class monitor as releaseState. Java locks are reentrant, so releaseState can
     * call this while already holding the lock. A session is recreated if the field is ever null.
     */
    public Session getSession(){
        synchronized (DataCenter.class) {
            if (session == null) {
                session = new Session();
            }

            return session;
        }
    }

    public DebugConfig getDebugConfig() {
        return debugConfig;
    }

    public LogState getLogState() {
        return logState;
    }

    /**
     * Resets each state object but keeps the same object references, so holders of earlier
     * references see the reset values.
     */
    public void releaseState(){
        synchronized (DataCenter.class) {
            getSession().reset();
            getMediaState().reset();
            getLinkState().reset();
            getCloudState().reset();
            getLogState().reset();
            getDebugConfig().reset();
        }
    }


    public MediaState getMediaState() {
        return mediaState;
    }

    public PlayConfig getPlayConfig() {
        return playConfig;
    }

    public StreamConfig getStreamConfig() {
        return streamConfig;
    }
}
