package io.rong.imlib.filetransfer;

/** Transfer settings of a request; an uploader without any gives null. */
public class Configuration {
}
