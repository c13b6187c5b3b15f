/*
 * Resolves message keys to localized text from a resource bundle, whose base name can be replaced
 * at run time. The locale comes from the thread-bound request if present, otherwise from the JVM
 * default. The text is then filled with the arguments through MessageFormat.
 */
package com.altevel;

import com.altevel.utils.web.ThreadRequest;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * Класс для получения сообщения об ошибке. Учитывает локализацию ошибки. По умолчанию ресурсы
 * ошибки берется из {@code META-INF/application-messages(_\i18n)?.properties}.
 * </p>
 */
public class ApplicationMessages {

  private static String resources = "META-INF/application-messages";

  // *********************************************************************************************
  public static void setResources(String resources) {
    // The base name is a static field shared by all callers, so changing it affects every later
    // lookup.
    ApplicationMessages.resources = resources;
  }

  // *********************************************************************************************
  public static String getMessage(String key, Object... options) {
    HttpServletRequest request = ThreadRequest.get();
    if (request != null) return getMessage(request.getLocale(), key, options);
    else return getMessage(Locale.getDefault(), key, options);
  }

  public static String getMessage(Locale locale, String key, Object... options) {
    if (resources == null) throw new RuntimeException(
        "Resources of ApplicationMessage not defined");
    // ResourceBundle falls back through less specific locales to the base file when no bundle for
    // the exact locale exists.
    String value = ResourceBundle.getBundle(resources, locale).getString(key);
    if (value == null) throw new RuntimeException("Error key \"" + key + "\" not found");
    // Formatting runs only when arguments are given. For example, "Value {0}" with option 5
    // becomes "Value 5", but with no options it is returned as written, including its braces and
    // single quotes.
    if (options.length > 0) value = MessageFormat.format(value, options);
    return value;
  }
}
