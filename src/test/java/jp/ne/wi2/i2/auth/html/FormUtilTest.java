/*
 * A Robolectric test of how FormUtil.parseForm picks the login form out of a page and reads its
 * inputs.
 */
package jp.ne.wi2.i2.auth.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.wi2.i2.auth.html.util.FormUtil;

/** The web login reads the portal's login form through FormUtil. */
@RunWith(RobolectricTestRunner.class)
public class FormUtilTest {

    @Test
    public void parsesTheFirstFormSkippingComments() {
        // One form sits inside an HTML comment and a second real form follows, so getting "/login"
        // shows that commented markup is skipped and the first real form is taken.
        String html = "<html><!-- <form action=\"/old\" method=\"get\"></form> -->"
                + "<form action=\"/login\" method=\"POST\"><input type=\"text\" name=\"user\" value=\"\">"
                + "<input type=\"hidden\" name=\"token\" value=\"abc\"></form>"
                + "<form action=\"/other\" method=\"get\"></form></html>";
        Form form = FormUtil.parseForm(html);
        assertEquals("/login", form.getAction());
        assertEquals("abc", form.getInputItemAttribute("token", "value"));
        // A page with no form gives null.
        assertNull(FormUtil.parseForm("<p>no form</p>"));
    }
}
