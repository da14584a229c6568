/*
 * Reads the whole input into a buffer at reset, then emits one token per regex match, taking the
 * text of the configured capture group along with its offsets. reset must run before
 * incrementToken, because incrementToken uses the matcher that reset builds.
 */
package com.calvodex.dataengine.commons.lucene;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.util.AttributeFactory;

/**
 * One token per match of the pattern's capture group in the ACL JSON text; empty values give none.
 */
public final class ACLJsonTokenizer extends Tokenizer {

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

    private final Pattern pattern;
    private final int group;
    private final StringBuilder text = new StringBuilder();
    private Matcher matcher;

    public ACLJsonTokenizer(AttributeFactory factory, Pattern pattern, int group) {
        super(factory);
        this.pattern = pattern;
        this.group = group;
    }

    @Override
    public boolean incrementToken() throws IOException {
        clearAttributes();
        // Each call resumes the search after the previous match. A group that is empty, or that
        // did not take part (start and end both -1), is skipped. A group spanning 5 to 9 yields
        // text[5,9) with offsets 5 and 9 before correction.
        while (matcher.find()) {
            int start = matcher.start(group);
            int end = matcher.end(group);
            if (start < end) {
                termAtt.append(text, start, end);
                offsetAtt.setOffset(correctOffset(start), correctOffset(end));
                return true;
            }
        }
        return false;
    }

    @Override
    public void end() throws IOException {
        super.end();
        // The final offset is the full text length, passed through correctOffset like the token
        // offsets.
        int finalOffset = correctOffset(text.length());
        offsetAtt.setOffset(finalOffset, finalOffset);
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        text.setLength(0);
        char[] buffer = new char[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            text.append(buffer, 0, read);
        }
        matcher = pattern.matcher(text);
    }
}
