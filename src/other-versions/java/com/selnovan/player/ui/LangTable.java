/*
 * Pairs a map of words with a map of templates, keeping the references exactly as they were
 * passed, without copying them.
 */
package com.selnovan.player.ui;

import java.util.Map;

public final class LangTable {

   private final Map<String, String> words;
   private final Map<String, String> templates;


   public LangTable(Map<String, String> words, Map<String, String> templates) {
      this.words = words;
      this.templates = templates;
   }

   public final Map<String, String> getTemplates() {
      return this.templates;
   }

   public final Map<String, String> getWords() {
      return this.words;
   }
}
