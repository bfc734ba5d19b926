package com.weldelix.tumbdown;

import com.weldelix.tumbdown.Util.StoryInfo;
import com.weldelix.tumbdown.Util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {

    @Test
    public void getStoryReadsMetaTags() throws Exception {
        String media = Posts.start();
        StoryInfo si = Util.GetStory(null, Posts.PICTURE);
        assertEquals(media + "pic.jpg", si.photoHQ);
        assertEquals("Sunset & sea", si.caption);
        assertEquals("alice", si.username);
        assertEquals("http://someblog.tumblr.com/media/avatar.png", si.userPhoto);
        assertTrue(si.isStory);
        assertNull(Util.GetStory(null, Posts.MISSING));
    }
}
