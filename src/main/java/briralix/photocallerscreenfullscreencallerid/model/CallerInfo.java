/*
 * Plain data holder for one caller's display details: a photo bitmap, name, number, status text,
 * title and an enabled flag, each filled in through its setter after construction; all but the
 * title also have getters.
 */
package briralix.photocallerscreenfullscreencallerid.model;

import android.content.Context;
import android.graphics.Bitmap;

public class CallerInfo {

    Bitmap photo;
    boolean enabled;
    String status;
    String title;
    String name;
    String number;
    Context context;

    /**
     * Only the context is set here, so every other field starts at its Java default: null
     * references and enabled false until a setter runs.
     */
    public CallerInfo(Context context) {
        this.context = context;

    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }



    public String getStatus() {
        return status;
    }



    public void setTitle(String title) {
        this.title = title;
    }




    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Bitmap getPhoto() {
        return photo;
    }


}
