/*
 * Supplies ACLJsonTokenizer instances with one fixed, case-insensitive regex and capture group 1,
 * for the ACL_JSON_LOWERCASE analyzer.
 */
package com.calvodex.dataengine.commons.lucene;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

public class ACLJsonTokenizerFactory extends TokenizerFactory {
    
    public static final String PATTERN = "pattern";
    public static final String GROUP = "group";

    protected final Pattern pattern;
    protected final int group;

    public ACLJsonTokenizerFactory(Map<String,String> args) {
        super(args);
        // Group 1 is the value after a listed quoted key and colon, past spaces, tabs and an
        // optional quote, ending lazily at the first quote, comma or '}'; "SID": "x" yields x.
        pattern = Pattern.compile("(?:\"(?:ACCESS_MASK|SID|ACE_FLAGS|SIZE|SECURITY_PRINCIPAL|TRUSTEE_SID)\":(?:\\s|\\t)*(?:\")?(.*?)(?:\"|,|}))", Pattern.CASE_INSENSITIVE);
        group = 1;
        // Pattern and group are fixed, so any leftover argument is rejected.
        if (!args.isEmpty()) {
            throw new IllegalArgumentException("Unknown parameters: " + args);
        }
    }

    @Override
    public ACLJsonTokenizer create(AttributeFactory factory) {
        return new ACLJsonTokenizer(factory, pattern, group);
    }

}
