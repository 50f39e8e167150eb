package de.pelmelin.scanviewapp.helpers;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {

    /**
     * Serializes the given {@link Serializable} object to a Base64 string.
     * @param object    The object to serialize
     * @return  The Base64 representation of the serialized object
     */
    public static String serialize(Serializable object) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        oos.close();
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Deserializes the Base64 string into an Object.
     * @param string    The Base64 representation of the object
     * @return  The deserialized instance
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @SuppressWarnings("unused")
    public static Object deserialize(String string) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(string, Base64.DEFAULT));
        ObjectInputStream ois = new ObjectInputStream(bais);
        Object obj = ois.readObject();
        ois.close();
        return obj;
    }
}
