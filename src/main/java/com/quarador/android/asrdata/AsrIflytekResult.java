package com.quarador.android.asrdata;

/**
 * Read-only nested result. The top level holds code, message, sid and a Data. Data holds a status
 * and a Result, and Result holds Ws entries that each hold an array of Cw. There are no setters,
 * so values arrive only by writing the private fields directly. Result.getText flattens the tree
 * into an AsrIflytekText.
 */
public class AsrIflytekResult
{
    private int code;
    private String message;
    private String sid;
    private Data data;

    public static class Data
    {
        private int status;
        private Result result;

        public int getStatus()
        {
            return status;
        }

        public Result getResult()
        {
            return result;
        }
    }

    public static class Result
    {
        private int sn;
        private String pgs;
        private int[] rg;
        private Ws[] ws;

        /**
         * Takes only the first Cw's w from each Ws and joins them in order, skipping a null ws,
         * null entries, empty Cw arrays and null w. For example, ws of [["a","x"],["b"]] gives
         * "ab". sn, pgs and rg pass through unchanged.
         */
        public AsrIflytekText getText()
        {
            StringBuilder sb = new StringBuilder();
            if (ws != null)
            {
                for (Ws w : ws)
                {
                    if (w != null && w.cw != null && w.cw.length > 0 && w.cw[0].w != null)
                    {
                        sb.append(w.cw[0].w);
                    }
                }
            }
            return new AsrIflytekText(sn, pgs, rg, sb.toString());
        }
    }

    public static class Ws
    {
        private Cw[] cw;
    }

    public static class Cw
    {
        private String w;
    }

    public int getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public String getSid()
    {
        return sid;
    }

    public Data getData()
    {
        return data;
    }
}
