package com.download.library;

import h.i.i.b;

/**
 * Declares no members of its own, so all behaviour comes from b.
 */
public class DownloadFileProvider extends b{

}
