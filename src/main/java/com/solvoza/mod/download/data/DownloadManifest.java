/*
 * Holds a download manifest whose fields are tagged with JSON keys: the class name of an
 * activity plus a list of zip entries, each pairing a download URL with a target file name. All
 * fields are plain mutable values with no validation, so any of them can be null until set.
 */
package com.solvoza.mod.download.data;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class DownloadManifest
{

    @SerializedName("className")
    private String mClassName;

    @SerializedName("zips")
    private List<DownloadData> mZipList;

    public String getClassName()
    {
        return mClassName;
    }

    public List<DownloadData> getZipList()
    {
        return mZipList;
    }

    public void setClassName(String className)
    {
        this.mClassName = className;
    }

    public void setZipList(List<DownloadData> zipList)
    {
        this.mZipList = zipList;
    }

    /**
     * One zip entry. It is a static nested class, so instances can be created without an enclosing
     * DownloadManifest.
     */
    public static class DownloadData
    {
        @SerializedName("downloadUrl")
        private String mDownloadUrl;

        @SerializedName("targetFileName")
        private String mTargetFileName;

        public String getDownloadUrl()
        {
            return mDownloadUrl;
        }

        public String getTargetFileName()
        {
            return mTargetFileName;
        }

        public void setDownloadUrl(String downloadUrl)
        {
            this.mDownloadUrl = downloadUrl;
        }

        public void setTargetFileName(String targetFileName)
        {
            this.mTargetFileName = targetFileName;
        }
    }
}
