/*
 * Maps RadioChannel to and from JSON through LoganSquare's JsonMapper. parse returns null unless
 * the current value is START_OBJECT, then hands each field name to parseField, which ignores it.
 * serialize writes no fields.
 */
package com.garrorel.animeradio.data;

import com.bluelinelabs.logansquare.JsonMapper;

import java.io.IOException;

import radio.j4.f;
import radio.j4.j;
import radio.j4.m;
import radio.k4.b;

public final class RadioChannel$$JsonObjectMapper extends JsonMapper<RadioChannel> {

  @Override
  public RadioChannel parse(j jsonParser) throws IOException {
    RadioChannel instance = new RadioChannel();
    // The null check on c_2 comes first, so m() runs here only when no current value is held yet.
    if (((b) jsonParser).c_2 == null) {
      jsonParser.m();
    }
    // Any other value makes parse call n() and return null rather than an empty instance.
    if (((b) jsonParser).c_2 != m.START_OBJECT) {
      jsonParser.n();
      return null;
    }
    // Because parseField's body is empty, the returned instance keeps only what its constructor
    // set.
    while (jsonParser.m() != m.END_OBJECT) {
      String fieldName = jsonParser.d();
      jsonParser.m();
      parseField(instance, fieldName, jsonParser);
      jsonParser.n();
    }
    return instance;
  }

  @Override
  public void parseField(RadioChannel instance, String fieldName, j jsonParser) throws IOException {
    
  }

  @Override
  public void serialize(RadioChannel object, f jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // When writeStartAndEnd is false, serialize writes nothing at all.
    if (writeStartAndEnd) {
      jsonGenerator.m();
    }

    if (writeStartAndEnd) {
      jsonGenerator.e();
    }
  }

}
