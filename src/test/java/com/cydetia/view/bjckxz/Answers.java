/*
 * Records each promise outcome in call order, so a test can compare the whole list at once.
 * resolve adds the value, including null; reject adds one text entry and never throws.
 */
package com.cydetia.view.bjckxz;

import com.facebook.react.bridge.Promise;

import java.util.ArrayList;

/** What the modules' promises settle with, in order: each value, or "rejected code: message". */
public class Answers extends ArrayList<Object> implements Promise {
  @Override
  public void resolve(Object value) {
    add(value);
  }

  @Override
  public void reject(String code, String message) {
    add("rejected " + code + ": " + message);
  }
}
