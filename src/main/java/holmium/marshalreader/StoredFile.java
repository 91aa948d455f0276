package holmium.marshalreader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

/** Represents a file on the device. */
class StoredFile
{
    /** Last modified time. */
    protected long modifiedTime;
    /** File object. */
    protected File file;

    /** Creates an abstraction of a file. */
    StoredFile(File whichFile) throws IOException
    {
        file = whichFile;
        // A directory is rejected outright. An existing file must be both readable and writable,
        // otherwise an IOException is thrown.
        if (file.isDirectory())
            throw new IllegalArgumentException(whichFile.getAbsolutePath());
        else if (file.exists())
        {
            if (!file.canWrite() || !file.canRead())
                throw new IOException(whichFile.getAbsolutePath());
            modifiedTime = file.lastModified();
        }
        else
            modifiedTime = System.currentTimeMillis();
    }
    /** Gets last modified time. */
    public long getModifiedTime()
    {
        return modifiedTime;
    }
    /** Sets last modified time. It will be written out to disk manually rather that updated
     * when the content changes. */
    public long setModifiedTime(long newModifiedTime)
    {
        long old = modifiedTime;
        modifiedTime = newModifiedTime;
        return old;
    }
    /** Reads the text content of the file or return a default string. */
    public String readTextOr(String defValue)
    {
        String text = AppUtils.readFileText(file);

        return (text != null) ? text : defValue;
    }
    /** Deletes this file. */
    public void deleteFile()
    {
        if (file.exists())
            file.delete();
    }
    /** Writes the text to this file (creates one if the file does not exist)
     * and restore the last modified time. */
    public void writeText(String text)
    {
        try
        {
            String encoding = "UTF-8";

            if (!file.exists())
            {
                // Parent directories are created before the file is created.
                FileUtils.forceMkdir(file.getParentFile());
                if (!file.createNewFile())
                    throw new IOException(file.getAbsolutePath());
            }
            try (FileOutputStream stream = new FileOutputStream(file))
            {
                byte[] bytes = text.getBytes(Charset.forName(encoding));
                stream.write(bytes);
            }
            // The stored modified time is written back after the write, so writing does not change
            // the file's timestamp. Any failure is only printed and never reaches the caller.
            file.setLastModified(modifiedTime);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
