package holmium.marshalreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartOpensNewUserScreen() {
        ActivityArticleList home = Robolectric.buildActivity(ActivityArticleList.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityNewUser.class.getName(), next.getComponent().getClassName());
    }
}
