package com.selradex;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GoStringUtilTest {
  @Test
  void unescapesWholeGoStringLiteralsOnly() {
    assertEquals("\u0007\b\f\n\r\t\u000B\\\"", GoStringUtil.unescapeStringLiteralText("\"\\a\\b\\f\\n\\r\\t\\v\\\\\\\"\""));
    assertEquals("é é é é😀", GoStringUtil.unescapeStringLiteralText("\"\\xc3\\xa9 \\303\\251 \\u00e9 é\\U0001F600\""));
    assertEquals("a\\n\"b\n", GoStringUtil.unescapeStringLiteralText("`a\\n\"b\r\n`"));
    assertEquals("", GoStringUtil.unescapeStringLiteralText("\"\""));
    for (String notLiteral : new String[]{null, "1", "\"", "[]string{\"a\"}", "\"a\"b\"", "\"a", "\"a\\\"", "\"\\q\"",
                                          "\"\\x4\"", "\"\\x+1\"", "\"\\400\"", "\"\\ud800\"", "\"\\U00110000\"", "`a`b`"}) {
      assertNull(GoStringUtil.unescapeStringLiteralText(notLiteral), notLiteral);
    }
  }
}
