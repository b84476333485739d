/*
 * Collects a codec, serializer and storage through chained setters that each return this. build
 * fills a missing codec with IdentityCodec and a missing serializer with JsonSerializer before
 * constructing the cache. Storage gets no default and is passed on as null if it was never set.
 */
package app.pickle;

import app.codec.IdentityCodec;
import app.codec.JsonSerializer;

public class PickleCacheBuilder {
    public Codec cipher;
    public Serializer serializer;
    public Storage storage;

    public PickleCacheBuilder setSerializer(Serializer serializer) {
        this.serializer = serializer;
        return this;
    }

    public PickleCacheBuilder setCipher(Codec codec) {
        this.cipher = codec;
        return this;
    }

    public PickleCacheBuilder setStorage(Storage storage) {
        this.storage = storage;
        return this;
    }

    public PickleCache build() {
        if (this.cipher == null) {
            this.cipher = new IdentityCodec();
        }
        if (this.serializer == null) {
            this.serializer = new JsonSerializer();
        }
        return new PickleCache(this.serializer, this.cipher, this.storage);
    }
}
