/*
 * Keeps a table of up to 16 sounds, each slot holding a resource id, a MIME type and a priority,
 * and plays one sound at a time through a single shared media player. play finds the slot and
 * compares priorities on the caller's thread, then hands the slot through pendingIndex to a new
 * thread running run. run reuses the player when that slot is already loaded, or closes it and
 * builds a new one from the game's resources. The listener clears the playing flag on stop or end
 * of media, and pause or setEnabled(false) make later play calls return early.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener, java.lang.Runnable
{  
    /**
     * Fixed slot count; when every slot is taken, registration stores nothing.
     */
    private static final int MAX_SOUNDS_COUNT = 16;
    private boolean ready = false;
    private Player player;
    /**
     * Slot of the sound last started, or -1 after stop, pause or a failed load; play reads its
     * priority only while the player is STARTED.
     */
    private int currentIndex = -1;
    private long[] playTimes;
    private String[] mimeTypes;
    private boolean enabled = true;
    private boolean paused = false;
    private int[] soundIds;
    private int[] priorities;
    /**
     * Slot handed from play to the thread running run, which copies it and resets it to -1.
     */
    private int pendingIndex;     
    /**
     * Slot whose stream the current player holds, so replaying that slot restarts the same player
     * instead of creating one.
     */
    private int loadedIndex;
    private boolean playing;
    
    public SoundPlayer()
    {         
      soundIds = new int[MAX_SOUNDS_COUNT];
      playTimes = new long[MAX_SOUNDS_COUNT];
      mimeTypes = new String[MAX_SOUNDS_COUNT];
      priorities = new int[MAX_SOUNDS_COUNT];
      for (int i = 0;i < MAX_SOUNDS_COUNT;i++)
      {
        // -1 marks a free slot for findFreeSlot and clear.
        soundIds[i] = -1;
        playTimes[i] = -1L;
        priorities[i] = -1;
      }
      pendingIndex = -1;
      loadedIndex = -1;
      playing = false;
    }
    
    public boolean registerSound(int soundId, ResourceLoader loader, int mediaType, int j, int priority)
    {
      indexOfSound(soundId);
      // An id already in the table is not stored a second time.
      if (containsSound(soundId))
          return true;
      int index = findFreeSlot();
      if (index < 0)
          return false;
      String mimeType = null;
      // Only media type 1 maps to a MIME type; any other leaves it null, and that null is passed
      // to createPlayer as is.
      switch (mediaType)
      {
        case 1:
          mimeType = "audio/amr";
          break;
        default:
          break;
      }
      try
      { 
          mimeTypes[index]= mimeType;  
          soundIds[index] = soundId;
          playTimes[index] = -1L;
          priorities[index] = priority;
      }
      catch (Exception e)
      {
        mimeTypes[index] = null;
        soundIds[index] = -1;
      }
      return false;
    }
        
    public void play(int soundId)
    { 
      int currentPriority = 0;
      try
      {
        if ((!this.enabled) || (this.paused))
          return;
        pendingIndex = indexOfSound(soundId);
        if (pendingIndex < 0)
             return;
        // Example: with a priority 2 sound running, a priority 1 request is dropped, while
        // priority 2 or higher starts; with nothing running, MIN_VALUE lets any priority through.
        if (player == null) {
            currentPriority = Integer.MIN_VALUE;
          }
        else if ((currentIndex >= 0) && (player.getState() == Player.STARTED)) {
            currentPriority = priorities[currentIndex];
          }
        else {
                currentPriority = Integer.MIN_VALUE;
          }
        if (currentPriority <= priorities[pendingIndex]) {
            new Thread(this).start();
          } else {
            pendingIndex = -1;
          }
      }
      catch (Exception e)
      {
      }
    }   
    
    public void run()
    {
      // Copying and clearing pendingIndex first lets a later play set a new slot while this one
      // loads.
      int index = pendingIndex; 
      pendingIndex = -1;
      if (player != null) {
          if (loadedIndex == index);
        else try
        {
          player.stop();
          playing = false;
          player.close();
        }
        catch (Exception ex) {}
    }
      try
      {
        // When the same slot is still playing, playing stays true and the request is ignored
        // rather than restarted; for another slot it was cleared above when the old player
        // stopped.
        if ((playing) || (index < 0) || (index >= soundIds.length))
            return;
        if (loadedIndex != index)
        {
          player = Manager.createPlayer(BoxingGame.resources.openStream(soundIds[index]), mimeTypes[index]);
          player.realize();
          
          // Registering the listener lets STOPPED and END_OF_MEDIA clear playing, so the next run
          // is not blocked.
          player.addPlayerListener(this);
          VolumeControl vol;
          vol = (VolumeControl) player.getControl("VolumeControl");

          if (vol != null)
          vol.setLevel(100);
          loadedIndex = index;
        }
        player.start();		
        currentIndex = index;
        playing = true;
      }
      catch (Exception ex) 
      {
        // createPlayer gives null where the platform has no player for the type.
        System.out.println("sound " + ResourceLoader.getFileName(soundIds[index]) + " (" + mimeTypes[index] + ") not played: "
            + (player == null ? "no player for the type" : ex.toString()));
        if (player != null)
          player.close();
        // Forgetting the loaded slot forces a fresh player on the next attempt.
        loadedIndex = -1;
        currentIndex = -1;
      }
      
    }
    
    public void pause()
    {
      paused = true;
      if ((player != null) && (player.getState() == Player.STARTED))
      {
        try
        {
          player.stop();
        }
        catch (MediaException e)
        {
        }
      }
      // With currentIndex at -1, play sees no running sound and lets any priority through once
      // resumed.
      currentIndex = -1;
    }
    
    public void resume()
    {
      paused = false;
    }
    
    public void stop()
    {
      if ((player != null) && (player.getState() == Player.STARTED))
      {
        try
        {
          player.stop();
        }
        catch (MediaException e)
        {
        }
      }
      currentIndex = -1;
    }
    
    public void clear()
    {
      // Priorities stay as they are; the next registration in a slot overwrites them. The loaded
      // player no longer matches its slot, so the next play loads anew.
      loadedIndex = -1;
      for (int j = 0;j < MAX_SOUNDS_COUNT;j++)
      {
        mimeTypes[j] = null;
        playTimes[j] =-1L;
        soundIds[j] = -1;
      }
    }

    public void setEnabled(boolean enable)
    {
          // Disabling stops the current sound first; play then returns early until re-enabled.
          if (!enable)
            stop();
          enabled = enable;
    }

    private boolean containsSound(int id)
    {
      for (int i = 0;i < soundIds.length;i++)
        if (soundIds[i] == id)
            return true;
      return false;
    }

    private int findFreeSlot()
    {
      for (int i = 0;i < soundIds.length;i++)
        if (soundIds[i] == -1)
            return i;
      return -1;
    }

    private int indexOfSound(int id)
    {
      for (int i = 0;i < soundIds.length;i++)
        if (soundIds[i] == id)
            return i;
      return -1;
    }

    public void playerUpdate(Player source, String event, Object data) {     
        try{
              // Only STOPPED and END_OF_MEDIA change state; other events and any exception are
              // ignored.
              if (event.equals(PlayerListener.CLOSED))
              {
              }
              else if (event.equals(PlayerListener.STOPPED))
              {
                  playing = false;
              }
              else if (event.equals(PlayerListener.END_OF_MEDIA))
              {
                  playing = false;
              }
              else if (event.equals(PlayerListener.DEVICE_AVAILABLE))
              {
              }
        }
        catch(Exception ex)
        {
        }      
    }
}
