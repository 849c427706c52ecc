package com.jalbeza.dto;

/**
 * A footnote comment of a chapter. marker matches the footnote marker in the verse text.
 */
public class CommentInfo {
    public String marker;
    public String content;
}
