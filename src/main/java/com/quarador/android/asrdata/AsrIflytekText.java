package com.quarador.android.asrdata;

/**
 * Value object pairing the text built by AsrIflytekResult.Result.getText with its sn, pgs and rg.
 * Everything is fixed at construction except deleted, a flag that starts false and is the only
 * mutable state.
 */
public class AsrIflytekText
{
    private int sn;
    private String pgs;
    private int[] rg;
    private String text;
    private boolean deleted = false;

    public AsrIflytekText(int sn, String pgs, int[] rg, String text)
    {
        this.sn = sn;
        this.pgs = pgs;
        this.rg = rg;
        this.text = text;
    }

    public int getSn()
    {
        return sn;
    }

    public String getPgs()
    {
        return pgs;
    }

    /**
     * Returns the array given to the constructor, not a copy.
     */
    public int[] getRg()
    {
        return rg;
    }

    public String getText()
    {
        return text;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }
}
