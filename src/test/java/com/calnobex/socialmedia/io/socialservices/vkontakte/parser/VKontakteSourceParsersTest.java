/*
 * Checks the VKontakte source parsers on hand-written JSON: the minus rule for community ids,
 * users.get items becoming authors, groups.getById items becoming groups, and groups.get items
 * becoming page accounts.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnobex.socialmedia.io.data.reach.metric.VKontakteRMetric;
import com.calnobex.socialmedia.io.socialservices.AccountData;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteAuthor;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteGroup;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class VKontakteSourceParsersTest {

    @Test
    void communityIdsStartWithMinus() {
        assertTrue(VKontakteSourceGetter.isGroup("-42"));
        assertFalse(VKontakteSourceGetter.isGroup("42"));
    }

    @Test
    void usersBecomeAuthorsWithTheirSubscribers() throws Exception {
        // Olga has no followers_count, so her parameters stay empty rather than holding a zero.
        // Ivan's 12 is stored as the text "12".
        List<VKontakteAuthor> authors = new VKontakteAuthorParser().parse(new JSONObject(
                "{\"response\":[{\"id\":7,\"first_name\":\"Ivan\",\"last_name\":\"Petrov\",\"photo_100\":\"http://localhost/a.jpg\",\"followers_count\":12},"
                        + "{\"id\":8,\"first_name\":\"Olga\",\"last_name\":\"Ivanova\"}]}"));

        assertEquals(2, authors.size());
        assertEquals("7", authors.get(0).getId());
        // The name is the first and last name joined by one space.
        assertEquals("Ivan Petrov", authors.get(0).getName());
        assertEquals("http://localhost/a.jpg", authors.get(0).getAvatarUrl());
        assertEquals("12", authors.get(0).getParameters().get(VKontakteRMetric.AUTHOR_SUBSCRIBERS.getKey()));
        assertTrue(authors.get(1).getParameters().isEmpty());
    }

    @Test
    void communitiesGetMinusIdsAndTheirMembers() throws Exception {
        List<VKontakteGroup> groups = new VKontakteGroupParser().parse(new JSONObject(
                "{\"response\":[{\"id\":42,\"name\":\"Club\",\"screen_name\":\"club42\",\"photo_100\":\"http://localhost/c.jpg\",\"members_count\":300}]}"));

        assertEquals(1, groups.size());
        // Group id 42 comes back as "-42", the form isGroup recognises, so these ids can key
        // VKontakteSourceGetter's map.
        assertEquals("-42", groups.get(0).getId());
        assertEquals("Club", groups.get(0).getName());
        assertEquals("http://localhost/c.jpg", groups.get(0).getAvatarUrl());
        // members_count 300 is stored as the text "300" under the GROUP_MEMBERS key.
        assertEquals("300", groups.get(0).getParameters().get(VKontakteRMetric.GROUP_MEMBERS.getKey()));
    }

    @Test
    void managedCommunitiesBecomePageAccounts() throws Exception {
        // Here response is an object holding count and items, unlike the arrays above. Only items
        // is read, so count plays no part.
        List<AccountData> pages = new VKontaktePagesParser().parse(new JSONObject(
                "{\"response\":{\"count\":2,\"items\":[{\"id\":42,\"name\":\"Club\"},{\"id\":43,\"name\":\"Shop\"}]}}"));

        assertEquals(2, pages.size());
        assertEquals("-42", pages.get(0).getId());
        assertEquals("Club", pages.get(0).getName());
        assertTrue(pages.get(0).isPage());
        // Pages keep the order of the items, each with a minus-prefixed id.
        assertEquals("-43", pages.get(1).getId());
    }
}
