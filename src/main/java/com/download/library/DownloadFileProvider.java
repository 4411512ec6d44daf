package com.download.library;

import androidx.core.content.FileProvider;

/**
 * Declares no members of its own, so all behaviour comes from FileProvider.
 */
public class DownloadFileProvider extends FileProvider{

}
