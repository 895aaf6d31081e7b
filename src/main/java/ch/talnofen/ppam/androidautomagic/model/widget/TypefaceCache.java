/*
 * Process-wide cache that maps a font key to a Typeface. A key equal to a FontFamily label yields
 * the matching built-in typeface. Any other key is treated as a file path and loaded through
 * VirtualFile: on Android Q and later by file descriptor and Typeface.Builder, before that with
 * Typeface.createFromFile. getTypeface turns any load failure into the given default, while
 * loadTypeface lets the failure propagate.
 */
package ch.talnofen.ppam.androidautomagic.model.widget;

import android.graphics.Typeface;
import android.os.Build;

import ch.talnofen.ppam.androidautomagiclib.util.Pair;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TypefaceCache
{
  private static final Logger LOG = Logger.getLogger(TypefaceCache.class.getName());

  public static final TypefaceCache INSTANCE = new TypefaceCache();

  private HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

  private TypefaceCache()
  {
  }

  /**
   * Failures are not cached, so a missing file is tried again on every call.
   */
  public Typeface getTypeface(String name, Typeface defaultValue)
  {
    try
    {
      return loadTypeface(name);
    }
    catch (FileNotFoundException e)
    {
      if (LOG.isLoggable(Level.FINE))
      {
        LOG.log(Level.FINE, "Could not load typeface '" + name + "', file does not exist.");
      }

      return defaultValue;
    }
    catch (Exception e)
    {
      if (LOG.isLoggable(Level.FINE))
      {
        LOG.log(Level.FINE, "Could not load typeface '" + name + "'", e);
      }

      return defaultValue;
    }
  }

  public Typeface loadTypeface(String key) throws IOException
  {
    Typeface typeface = typefaces.get(key);

    if (typeface != null)
    {
      return typeface;
    }

    typeface = createTypeface(key);

    // Reached only after a successful creation; an exception leaves the map unchanged.
    typefaces.put(key, typeface);

    return typeface;
  }

  private Typeface createTypeface(String key) throws IOException
  {
    if (FontFamily.SANSSERIF.getValue().equals(key))
    {
      return Typeface.SANS_SERIF;
    }

    if (FontFamily.MONOSPACE.getValue().equals(key))
    {
      return Typeface.MONOSPACE;
    }

    if (FontFamily.SERIF.getValue().equals(key))
    {
      return Typeface.SERIF;
    }

    VirtualFile file = new VirtualFile(key);

    if (!file.exists())
    {
      throw new FileNotFoundException("File " + key + " does not exist");
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    {
      return createTypefaceFromFile(file);
    }
    else
    {
      return Typeface.createFromFile(key);
    }
  }

  private Typeface createTypefaceFromFile(VirtualFile file) throws IOException
  {
    Pair<Closeable, FileDescriptor> filePair = file.openFileDescriptor(false);

    try
    {
      return new Typeface.Builder(Preconditions.requireNonNull(filePair.getSecond())).build();
    }
    finally
    {
      // Closes the descriptor's owner whether or not building succeeded.
      filePair.getFirst().close();
    }
  }

  /**
   * Sorted snapshot of the cached keys, including built-in names once they have been requested.
   */
  public TreeSet<String> getNames()
  {
    return new TreeSet<String>(typefaces.keySet());
  }

  public void clear()
  {
    typefaces.clear();
  }
}
