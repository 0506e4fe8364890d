/*
 * Makes an HttpCookie storable with Java serialization. The wrapped cookie is transient, so
 * writeObject writes its fields one by one, and readObject builds a new HttpCookie from them into
 * clientCookie. Deserialization skips the constructor, so the final cookie field is null in a copy
 * that was read back, and getCookie therefore prefers clientCookie. Callers should read the cookie
 * only through getCookie.
 */
package com.caltevio.playerlib.net.dto;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

public class SerializableHttpCookie implements Serializable {

    /**
     * Kept fixed so that saved streams stay readable; changing it makes earlier data fail to
     * deserialize.
     */
    private static final long serialVersionUID = 6374381323722046732L;

    private final transient HttpCookie cookie;
    private transient HttpCookie clientCookie;

    public SerializableHttpCookie(HttpCookie cookie) {
        this.cookie = cookie;
    }

    public HttpCookie getCookie() {
        HttpCookie bestCookie = cookie;

        if (clientCookie != null) {
            bestCookie = clientCookie;
        }

        return bestCookie;
    }

    /**
     * Writes getCookie(), so a deserialized copy can be saved again. The field order here is the
     * stream format and must match readObject.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // If the wrapper was built with null and never read back, cookie is null here and the next
        // line throws NullPointerException.
        HttpCookie cookie = getCookie();
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getCommentURL());
        out.writeObject(cookie.getDomain());
        out.writeLong(cookie.getMaxAge());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name;
        String value;

        name = (String) in.readObject();
        value = (String) in.readObject();

        // The name and value are read first because HttpCookie takes them only in its constructor;
        // a name HttpCookie rejects makes it throw IllegalArgumentException.
        clientCookie = new HttpCookie(name, value);

        clientCookie.setComment((String) in.readObject());
        clientCookie.setCommentURL((String) in.readObject());
        clientCookie.setDomain((String) in.readObject());
        clientCookie.setMaxAge(in.readLong());
        clientCookie.setPath((String) in.readObject());
        clientCookie.setPortlist((String) in.readObject());
        // setVersion accepts only 0 or 1 and throws IllegalArgumentException otherwise, so a
        // stream holding any other version cannot be read.
        clientCookie.setVersion(in.readInt());
        clientCookie.setSecure(in.readBoolean());
        clientCookie.setDiscard(in.readBoolean());
    }
}
