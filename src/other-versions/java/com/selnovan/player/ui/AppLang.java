/*
 * Keeps the UI language choice in sync between memory and storage. init loads the saved code once,
 * keeping it only if it is in the choices list, and otherwise uses "auto". set validates a code,
 * updates the state, clears I18nKt.cache and writes the code back. getCode turns the choice into a
 * table key: "auto" becomes the device language, and any key without a table becomes "en". Until
 * init has run, set changes only the in-memory state, because prefs is still null.
 */
package com.selnovan.player.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Locale;

import unnamed.KtUtil;
import unnamed.MutableValue;
import unnamed.ResultFailure;
import unnamed.States;
import unnamed.Toolkit;

/**
 * Process-wide holder of the UI language choice. The choice lives in an observable state and is
 * saved under key "lang" in the "selnovan_ui" preferences.
 */
public final class AppLang {

   /**
    * Stays null until init runs, and init uses its non-null value to avoid loading a second time.
    */
   private static SharedPreferences prefs;
   public static final AppLang INSTANCE = new AppLang();

   /**
    * Both init and set reject any value not in this list, so choiceState only ever holds one of
    * these twelve strings.
    */
   private static final List<String> choices = Toolkit.listOf(new String[]{"auto", "en", "ru", "uk", "fr", "de", "es", "it", "nl", "pt", "pl", "tr"});
   private static final MutableValue choiceState = States.mutableStateOf("auto");


   private AppLang() {
   }

   private final void setChoice(String choice) {
      choiceState.setValue(choice);
   }

   public final List<String> getChoices() {
      return choices;
   }

   public final String getChoice() {
      return (String) choiceState.getValue();
   }

   /**
    * For example, with choice "auto" on a device whose language has no entry in
    * I18nKt.getTABLES(), the result is "en". An explicit choice that lacks a table also falls back
    * to "en".
    */
   public final String getCode() {
      String lang;
      if(KtUtil.areEqual(this.getChoice(), "auto")) {
         lang = Locale.getDefault().getLanguage();
      } else {
         lang = this.getChoice();
      }

      if(!I18nKt.getTABLES().containsKey(lang)) {
         lang = "en";
      }

      return lang;
   }

   /**
    * Uses the application context, so the preferences handle does not hold on to the caller's
    * context.
    */
   public final void init(Context ctx) {
      if(prefs != null) {
         return;
      }

      SharedPreferences sharedPref = ctx.getApplicationContext().getSharedPreferences("selnovan_ui", 0);
      prefs = sharedPref;
      Object stored;
      if(sharedPref != null) {
         Object read;
         try {
            // A read that throws is wrapped in ResultFailure and then mapped to null, so a failing
            // read ends in "auto" instead of an exception.
            read = sharedPref.getString("lang", "auto");
         } catch (Throwable e) {
            read = new ResultFailure(e);
         }

         if(read instanceof ResultFailure) {
            read = null;
         }

         stored = read;
      } else {
         stored = null;
      }

      String saved = (String) stored;
      String choice = "auto";
      // A stored code that is no longer in choices is replaced by "auto".
      if(saved != null && choices.contains(saved)) {
         choice = saved;
      }

      this.setChoice(choice);
   }

   public final String label(String code) {
      String name;
      // Each case checks equals after matching the hash, so codes whose hashes collide still fall
      // through. Codes with no case, or whose equals check fails, are returned unchanged.
      switch(code.hashCode()) {
      case 3201:
         if(code.equals("de")) {
            name = "Deutsch";
            return name;
         }
         break;
      case 3241:
         if(code.equals("en")) {
            name = "English\u200b";
            return name;
         }
         break;
      case 3246:
         if(code.equals("es")) {
            name = "Español";
            return name;
         }
         break;
      case 3276:
         if(code.equals("fr")) {
            name = "Français";
            return name;
         }
         break;
      case 3371:
         if(code.equals("it")) {
            name = "Italiano";
            return name;
         }
         break;
      case 3518:
         if(code.equals("nl")) {
            name = "Nederlands";
            return name;
         }
         break;
      case 3580:
         if(code.equals("pl")) {
            name = "Polski";
            return name;
         }
         break;
      case 3588:
         if(code.equals("pt")) {
            name = "Português";
            return name;
         }
         break;
      case 3651:
         if(code.equals("ru")) {
            name = "Русский";
            return name;
         }
         break;
      case 3734:
         if(code.equals("uk")) {
            name = "Українська";
            return name;
         }
         break;
      case 3710:
         if(code.equals("tr")) {
            name = "Türkçe";
            return name;
         }
         break;
      case 3005871:
         if(code.equals("auto")) {
            name = "Automatic (the TV's language)";
            return name;
         }
      }

      name = code;
      return name;
   }

   /**
    * Codes outside choices are ignored without any error. The cache is cleared so that text looked
    * up earlier is built again for the new language. apply() writes asynchronously, and any
    * exception while saving is swallowed.
    */
   public final void set(String code) {
      if(choices.contains(code)) {
         this.setChoice(code);
         I18nKt.cache.clear();

         try {
            SharedPreferences sharedPref = prefs;
            if(sharedPref != null) {
               SharedPreferences.Editor editor = sharedPref.edit();
               if(editor != null) {
                  editor = editor.putString("lang", code);
                  if(editor != null) {
                     editor.apply();
                  }
               }
            }
         } catch (Throwable e) {
            // Persisting the choice is best-effort.
         }

      }
   }
}
