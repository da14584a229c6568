/*
 * Runs text through analyzers that LuceneAnalyzer looks up by name and compares the terms they
 * emit. The ACL analyzer gets JSON ACL entries and the others plain text, and the tokens helper
 * drives the standard TokenStream cycle for each input.
 */
package com.calvodex.dataengine.commons.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.junit.jupiter.api.Test;

class LuceneAnalyzerTest {

    @Test
    void aclJsonAnalyzerKeepsTheAclValuesLowercased() throws Exception {
        Analyzer analyzer = LuceneAnalyzer.get("acl_json_lowercase").analyzer();
        String acl = "[{\"SID\":\"S-1-5-21-42\",\"ACCESS_MASK\":2032127,\"ACE_FLAGS\":\"\",\"NAME\":\"skip me\","
                + "\"TRUSTEE_SID\":\"S-1-1-0\",\"SECURITY_PRINCIPAL\":\"BUILTIN\\\\Admins Group\",\"SIZE\": 20}]";
        // Only the values of SID, ACCESS_MASK, TRUSTEE_SID, SECURITY_PRINCIPAL and SIZE become
        // terms, each whole and lowercased. The NAME value and the empty ACE_FLAGS give none, and
        // the JSON escape stays as written, two backslashes.
        assertEquals(List.of("s-1-5-21-42", "2032127", "s-1-1-0", "builtin\\\\admins group", "20"), tokens(analyzer, acl));

        // the tokenizer is reused for the next value and reads it afresh
        assertEquals(List.of("s-1-0-0"), tokens(analyzer, "{\"sid\":\"S-1-0-0\"}"));
        // Key names match regardless of case (sid above), while keys outside the kept set, such as
        // owner, give no terms.
        assertEquals(List.of(), tokens(analyzer, "{\"owner\":\"x\"}"));
    }

    @Test
    void namedAnalyzersSplitAndLowercase() throws Exception {
        // The keyword analyzer keeps the whole input as one term, spaces included.
        assertEquals(List.of("web server 01"), tokens(LuceneAnalyzer.KEYWORD_LOWERCASE.analyzer(), "Web Server 01"));
        // A run of spaces or a tab splits only once, so no empty terms appear.
        assertEquals(List.of("web", "server", "01"), tokens(LuceneAnalyzer.get("Whitespace_Lowercase").analyzer(), "Web  Server\t01"));
        // STANDARD names no analyzer here, so get returns null rather than throwing.
        assertNull(LuceneAnalyzer.get("STANDARD"));
    }

    /**
     * Attributes are added before reset, incrementToken runs until false, then end, then close
     * through try-with-resources; Lucene rejects a stream that skips reset.
     */
    private static List<String> tokens(Analyzer analyzer, String text) throws Exception {
        List<String> tokens = new ArrayList<>();
        try (TokenStream ts = analyzer.tokenStream("f", text)) {
            CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
            ts.reset();
            while (ts.incrementToken()) {
                tokens.add(term.toString());
            }
            ts.end();
        }
        return tokens;
    }
}
