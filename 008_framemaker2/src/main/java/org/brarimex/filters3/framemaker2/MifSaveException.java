/*
 * Checked exception for MIF save failures that carries either a formatted message or a cause
 * tagged with a CauseTypeEnum, plus an optional corrupted-file path set after construction.
 */
package org.brarimex.filters3.framemaker2;

public class MifSaveException extends Exception
{
    private static final long serialVersionUID = -7822852985196854192L;

    public enum CauseTypeEnum
    {
        IO,
        EOF,
        FILE_NOT_FOUND;
    }

    private static final String MESSAGE = Messages.getString("MifSaveException.0");

    private CauseTypeEnum _causeType;
    private Throwable _cause;
    private String _corruptedFilePath;

    /**
     * The message is inserted into the MESSAGE pattern via String.format; the cause type and
     * original cause stay null.
     */
    public MifSaveException(String message)
    {
        super(String.format(MESSAGE, message));
    }

    public MifSaveException(Throwable cause, CauseTypeEnum causeType)
    {
        super(cause);

        this._causeType = causeType;
        this._cause = cause;
    }

    /**
     * True once setCorruptedFilePath has stored a non-null path.
     */
    public boolean corruptedFilePathExists()
    {
        return _corruptedFilePath != null;
    }

    public CauseTypeEnum getCauseType()
    {
        return _causeType;
    }

    public String getCorruptedFilePath()
    {
        return _corruptedFilePath;
    }

    public Throwable getOriginalCause()
    {
        return _cause;
    }

    public void setCorruptedFilePath(String filePath)
    {
        _corruptedFilePath = filePath;
    }
}
