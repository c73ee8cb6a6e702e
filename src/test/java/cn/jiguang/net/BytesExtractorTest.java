package cn.jiguang.net;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BytesExtractorTest {

  @Test
  public void nullAndEmptyInputGiveNull() {
    assertNull(BytesExtractor.extractBetweenMarkers(null));
    assertNull(BytesExtractor.extractBetweenMarkers(new byte[0]));
  }
}
