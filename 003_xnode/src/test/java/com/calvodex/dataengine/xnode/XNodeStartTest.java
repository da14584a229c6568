/*
 * Checks that a started node answers admin:/health with error_code 1 on a session that has not
 * logged in, also after a wrong password, and answers GREEN on a session from
 * XNodeTestSupport.session().
 */
package com.calvodex.dataengine.xnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class XNodeStartTest {

    @Test
    void startsFromTheShippedHomeAndAnswersHealthOnlyAfterLogin() throws Exception {
        XNodeTestSupport.startNode();

        // A bare Session, not yet authenticated, so health is refused.
        try (Session session = new Session()) {
            JSONObject health = new JSONObject().put("action", "admin:/health").put("de_health", true);
            assertEquals(1, session.call(health).getInt("error_code"));

            JSONObject wrongLogin = new JSONObject().put("action", "session:/authenticate")
                    .put("username", XNodeTestSupport.USERNAME).put("password", "wrong");
            assertNotEquals(0, session.call(wrongLogin).getInt("error_code"));
            // The failed login leaves the session unauthenticated, so health is still refused.
            assertEquals(1, session.call(health).getInt("error_code"));
        }

        try (Session session = XNodeTestSupport.session()) {
            JSONObject response = session.call(new JSONObject().put("action", "admin:/health").put("de_health", true));
            assertEquals("GREEN", response.getString("de_health"));
        }
    }
}
