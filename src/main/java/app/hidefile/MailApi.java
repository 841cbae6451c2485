/*
 * Retrofit call that posts email, title and content as form fields to kts/send_mail, relative to
 * the client's base URL.
 */
package app.hidefile;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface MailApi {
    @FormUrlEncoded
    @POST("kts/send_mail")
    Call<Object> sendMail(@Field("email") String email,
                         @Field("title") String title,
                         @Field("content") String content);

}
