package com.dalretra.sleep

/**
 * Holds whether the file is main, plus its version and size in bytes.
 */
class XAPKFile(val mIsMain: Boolean, val mFileVersion: Int, val mFileSize: Long)
