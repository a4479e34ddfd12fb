/*
 * Holds one group of channels for a guide: a non-null key and title, an optional flag, a starred
 * marker and the channel list. equals compares all five fields, and hashCode mixes the same five,
 * so groups that are equal hash alike.
 */
package com.selnovan.player.ui;

import com.selnovan.engine.SortedChannel;

import java.util.List;

import unnamed.CodegenSupport;
import unnamed.HashSupport;
import unnamed.KtUtil;

final class GuideGroup {


   private final String key;
   private final String title;
   /**
    * May be null; both hashCode and equals handle a null flag.
    */
   private final String flag;
   private final boolean starred;
   private final List<SortedChannel> channels;


   public GuideGroup(String key, String title, String flag, boolean starred, List<SortedChannel> channels) {
      this.key = key;
      this.title = title;
      this.flag = flag;
      this.starred = starred;
      this.channels = channels;
   }

   public final List<SortedChannel> getChannels() {
      return this.channels;
   }

   public final String getFlag() {
      return this.flag;
   }

   public final String getKey() {
      return this.key;
   }

   public final boolean getStarred() {
      return this.starred;
   }

   public final String getTitle() {
      return this.title;
   }

   public int hashCode() {
      // key is dereferenced directly here, so a null key fails only when the group is hashed. A
      // null flag adds 0, and the channels' own hash is added to the combined result.
      int keyHash = this.key.hashCode();
      int titleHash = HashSupport.stringHash(this.title, keyHash * 31, 31);
      String flag = this.flag;
      int flagHash = 0;
      if(flag != null) {
         flagHash = flag.hashCode();
      }

      return this.channels.hashCode() + CodegenSupport.hashWithFlag((titleHash + flagHash) * 31, 31, this.starred);
   }

   public String toString() {
      String key = this.key;
      String title = this.title;
      String flag = this.flag;
      boolean starred = this.starred;
      List<SortedChannel> channels = this.channels;
      StringBuilder builder = new StringBuilder();
      builder.append("GuideGroup(key=");
      builder.append(key);
      builder.append(", title=");
      builder.append(title);
      builder.append(", flag=");
      builder.append(flag);
      builder.append(", starred=");
      builder.append(starred);
      builder.append(", channels=");
      builder.append(channels);
      builder.append(")");
      return builder.toString();
   }

   /**
    * Fields are compared in declaration order. The channel lists are compared last, by list
    * equality, so elements are checked in order.
    */
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof GuideGroup)) {
         return false;
      } else {
         GuideGroup group = (GuideGroup)other;
         if(!KtUtil.areEqual(this.key, group.key)) {
            return false;
         } else if(!KtUtil.areEqual(this.title, group.title)) {
            return false;
         } else if(!KtUtil.areEqual(this.flag, group.flag)) {
            return false;
         } else if(this.starred != group.starred) {
            return false;
         } else {
            return KtUtil.areEqual(this.channels, group.channels);
         }
      }
   }
}
