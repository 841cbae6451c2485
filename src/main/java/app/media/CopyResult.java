/*
 * Lists the outcomes of a copy: OK, separate failure causes, a generic ERROR, and INIT.
 */
package app.media;

public enum CopyResult {
    OK,
    ERROR_SOURCE_NOT_EXIST,
    ERROR_TARGET_EXIST,
    ERROR_INPUT_STEAM,
    ERROR_OUTPUT_STEAM,
    ERROR_NO_SPACE,
    ERROR,
    INIT
}
