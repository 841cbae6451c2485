package app.hidefile;

import td.d_2;
import vd.c_2;
import vd.e_2;
import vd.o_2;

/**
 * Sends three string fields, email, title and content, to the kts/send_mail endpoint.
 */
public interface MailApi {
    @e_2
    @o_2("kts/send_mail")
    d_2<Object> sendMail(@c_2("email") String email,
                         @c_2("title") String title,
                         @c_2("content") String content);

}
