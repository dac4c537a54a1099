package com.selradex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * String helpers for Go test output.
 */
public final class GoStringUtil {
  private GoStringUtil() {
  }

  @NotNull
  public static String notNullize(@Nullable String text) {
    return notNullize(text, "");
  }

  @NotNull
  public static String notNullize(@Nullable String text, @NotNull String defaultValue) {
    return text != null ? text : defaultValue;
  }

  public static boolean isNotEmpty(@Nullable String text) {
    return text != null && !text.isEmpty();
  }

  @NotNull
  public static String repeat(@NotNull String text, int times) {
    return text.repeat(times);
  }

  @NotNull
  public static String trimLeading(@NotNull String text) {
    int start = 0;
    while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
      start++;
    }
    return text.substring(start);
  }

  @NotNull
  public static String trimStart(@NotNull String text, @NotNull String prefix) {
    return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
  }

  /**
   * Returns the value of a text that is one whole Go string literal, interpreted ("...") or raw
   * (`...`), or null when it is not one. Bytes given by \x and octal escapes are read as UTF-8.
   */
  @Nullable
  public static String unescapeStringLiteralText(@Nullable String text) {
    if (text == null || text.length() < 2) {
      return null;
    }
    String body = text.substring(1, text.length() - 1);
    if (text.startsWith("`") && text.endsWith("`")) {
      return body.indexOf('`') < 0 ? body.replace("\r", "") : null;
    }
    if (!text.startsWith("\"") || !text.endsWith("\"")) {
      return null;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int i = 0;
    while (i < body.length()) {
      int c = body.codePointAt(i);
      i += Character.charCount(c);
      if (c == '"') {
        return null;
      }
      if (c != '\\') {
        bytes.writeBytes(Character.toString(c).getBytes(StandardCharsets.UTF_8));
        continue;
      }
      if (i >= body.length()) {
        return null;
      }
      char escape = body.charAt(i++);
      int simple = "abfnrtv\\\"".indexOf(escape);
      if (simple >= 0) {
        bytes.write("\u0007\b\f\n\r\t\u000B\\\"".charAt(simple));
        continue;
      }
      boolean octal = escape >= '0' && escape <= '7';
      int digits = octal ? 3 : escape == 'x' ? 2 : escape == 'u' ? 4 : escape == 'U' ? 8 : 0;
      int start = octal ? i - 1 : i;
      if (digits == 0 || start + digits > body.length()) {
        return null;
      }
      int radix = octal ? 8 : 16;
      long value = 0;
      for (i = start; i < start + digits; i++) {
        int digit = "0123456789abcdef".indexOf(Character.toLowerCase(body.charAt(i)));
        if (digit < 0 || digit >= radix) {
          return null;
        }
        value = value * radix + digit;
      }
      if (escape == 'u' || escape == 'U') {
        if (value > Character.MAX_CODE_POINT || value >= 0xD800 && value <= 0xDFFF) {
          return null;
        }
        bytes.writeBytes(Character.toString((int)value).getBytes(StandardCharsets.UTF_8));
      }
      else if (value <= 0xFF) {
        bytes.write((int)value);
      }
      else {
        return null;
      }
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
