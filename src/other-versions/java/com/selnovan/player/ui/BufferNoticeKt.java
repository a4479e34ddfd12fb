/*
 * Draws a stall notice while the PlaybackManager reports a stall and hidden is false. The notice
 * is a rounded, fixed-width, tinted panel holding a column. Its first row is a spinner beside the
 * stall reason, followed by an optional buffer hint or an optional tip. BufferNotice packs
 * per-parameter change bits into a dirty mask and skips the body when nothing changed. On every
 * exit it stores a NoticeRestart in its restart scope, so one of the recompose helpers can run it
 * again with the same arguments.
 */
package com.selnovan.player.ui;

import com.selnovan.player.PlaybackManager;

import unnamed.AlignmentLambda;
import unnamed.Arrangements;
import unnamed.ChangedFlags;
import unnamed.CodegenSupport;
import unnamed.ColorMath;
import unnamed.ColumnMeasurePolicy;
import unnamed.ColumnPolicies;
import unnamed.ComposerApi;
import unnamed.ComposerCore;
import unnamed.CornerShapes;
import unnamed.DrawModifiers;
import unnamed.EmptyModifier;
import unnamed.HorizontalAlign;
import unnamed.KtUtil;
import unnamed.LocalMap;
import unnamed.ModifierSupport;
import unnamed.NodeFactories;
import unnamed.NodeFactory;
import unnamed.NodeSetter;
import unnamed.NodeUpdates;
import unnamed.NoticeRestart;
import unnamed.Palette;
import unnamed.ProgressIndicators;
import unnamed.RestartScope;
import unnamed.RowMeasurePolicy;
import unnamed.RowPolicies;
import unnamed.SizeModifiers;
import unnamed.SpacedArrangement;
import unnamed.TextAlignValue;
import unnamed.TextUnits;
import unnamed.TextWeight;
import unnamed.Toolkit;
import unnamed.UiConstants;
import unnamed.UiModifier;
import unnamed.UnitValue;

public abstract class BufferNoticeKt {

   /**
    * The bits of changed describe the arguments: 6 for pm, 48 for hidden, 384 for modifier. Bit 4
    * of defaults means modifier was omitted.
    */
   public static final void BufferNotice(PlaybackManager pm, boolean hidden, UiModifier modifier, ComposerApi composer, int changed, int defaults) {
      ComposerCore composerCore = (ComposerCore)composer;
      composerCore.beginRestartGroup(-2138002139);
      int dirty;
      // When the caller supplied no state for pm, the composer compares it: identity-style through
      // changedInstance if bit 8 is set, otherwise through changed. The result adds 4 for changed
      // or 2 for unchanged.
      if((changed & 6) == 0) {
         dirty = (((changed & 8) == 0 ? composerCore.changed(pm) : composerCore.changedInstance(pm)) ? 4 : 2) | changed;
      } else {
         dirty = changed;
      }

      if((changed & 48) == 0) {
         dirty |= composerCore.changedBoolean(hidden) ? 32 : 16;
      }

      int modifierDefault = defaults & 4;
      UiModifier mod = modifier;
      if(modifierDefault != 0) {
         // An omitted modifier is marked 384, so it never counts as changed.
         dirty |= 384;
      } else if((changed & 384) == 0) {
         dirty |= composerCore.changed(modifier) ? 256 : 128;
      }

      RestartScope scope;
      // The mask 147 is 1|2|16|128. It equals 146 only when pm, hidden and modifier are all
      // reported unchanged and bit 1 is clear. For example, dirty 146 lets the body be skipped,
      // while 147 forces it to run.
      if(composerCore.shouldExecute(dirty & 1, (dirty & 147) != 146)) {
         UiModifier empty = EmptyModifier.instance;
         if(modifierDefault != 0) {
            mod = empty;
         }

         // Without a stall, or when hidden, the group is closed and the scope is registered before
         // emitting any nodes, so a later state change can still recompose the notice.
         if(!pm.getStalled() || hidden) {
            scope = composerCore.endRestartGroup();
            if(scope != null) {
               scope.block = new NoticeRestart(pm, hidden, mod, changed, defaults, (byte)0);
            }
            return;
         }

         // The panel is clipped to 12-radius corners at width 760 before the background and
         // padding are applied, so the background follows the rounded shape.
         UiModifier panelModifier = DrawModifiers.clip(SizeModifiers.width(mod, 760.0F), CornerShapes.rounded(12.0F));
         panelModifier = Toolkit.padding(KtUtil.background(ColorMath.fromArgb(3422552064L), panelModifier), 22.0F, 14.0F);
         HorizontalAlign centered = UiConstants.centerHorizontally;
         ColumnMeasurePolicy columnPolicy = ColumnPolicies.measurePolicy(Arrangements.top, centered, composerCore, 48);
         int columnHash = Long.hashCode(composerCore.compoundKeyHash);
         LocalMap columnLocals = composerCore.currentLocalMap();
         UiModifier columnModifier = ModifierSupport.materialize(composerCore, panelModifier);
         // While inserting, a new layout node is created; otherwise the existing node is reused.
         // The setters below then push the policy, locals, hash and modifier onto it.
         composerCore.startNode();
         NodeFactory factory = NodeFactories.layoutNode;
         if(composerCore.inserting) {
            composerCore.createNode(factory);
         } else {
            composerCore.useNode();
         }

         NodeSetter setPolicy = UiConstants.setMeasurePolicy;
         NodeUpdates.set(composerCore, setPolicy, columnPolicy);
         NodeSetter setLocals = UiConstants.setLocalMap;
         NodeUpdates.set(composerCore, setLocals, columnLocals);
         Integer columnHashValue = columnHash;
         NodeSetter setHash = UiConstants.setCompositeHash;
         NodeUpdates.set(composerCore, setHash, columnHashValue);
         NodeUpdates.markUpdated(composerCore);
         NodeSetter setModifier = UiConstants.setModifier;
         NodeUpdates.set(composerCore, setModifier, columnModifier);

         // The row spaces its children 12 apart and centres them vertically. It holds a 22-size
         // spinner in cyan with a stroke of 3, then the stall reason in bold.
         RowMeasurePolicy rowPolicy = RowPolicies.measurePolicy(new SpacedArrangement(12.0F, new AlignmentLambda((byte)25)), UiConstants.centerVertically, composerCore, 54);
         int rowHash = Long.hashCode(composerCore.compoundKeyHash);
         LocalMap rowLocals = composerCore.currentLocalMap();
         UiModifier rowModifier = ModifierSupport.materialize(composerCore, empty);
         composerCore.startNode();
         if(composerCore.inserting) {
            composerCore.createNode(factory);
         } else {
            composerCore.useNode();
         }

         NodeUpdates.set(composerCore, setPolicy, rowPolicy);
         NodeUpdates.set(composerCore, setLocals, rowLocals);
         CodegenSupport.setCompositeHash(rowHash, composerCore, setHash, composerCore);
         NodeUpdates.set(composerCore, setModifier, rowModifier);
         ProgressIndicators.circular(SizeModifiers.size(empty, 22.0F), SelnovanLogoKt.getSelnovanCyan(), 3.0F, 0L, 0, 0.0F, composerCore, 390);
         String stallReason = pm.getStallReason();
         long bright = Palette.bright;
         long reasonSize = TextUnits.sp(16);
         TextWeight strong = TextWeight.strong;
         I18nKt.Text__4IGK_g(stallReason, null, bright, reasonSize, null, strong, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerCore, 200064, 0, 131026);
         // This closes the row node; the end(true) further down closes the column.
         composerCore.end(true);

         // The hint is shown only when there is no tip, a hint is flagged, and the reason is not
         // exactly "Buffering". Each branch opens a replace group with its own key, even when it
         // is empty, so slot positions stay stable when the condition flips.
         if(!pm.getStallTip() && pm.getBufferHint() && !KtUtil.areEqual(pm.getStallReason(), "Buffering")) {
            composerCore.beginReplaceGroup(864012414);
            String bufferHintText = pm.getBufferHintText();
            long textDim = ThemeKt.getTextDim();
            long hintSize = TextUnits.sp(14);
            I18nKt.Text__4IGK_g(bufferHintText, Toolkit.paddingWithMask(empty, 0.0F, 8.0F, 0.0F, 0.0F, 13), textDim, hintSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerCore, 3120, 0, 131056);
            composerCore.end(false);
         } else {
            composerCore.beginReplaceGroup(864123239);
            composerCore.end(false);
         }

         // The tip is bold, padded 8 at the top like the hint, and uses the bright colour instead
         // of the dim one.
         if(pm.getStallTip()) {
            composerCore.beginReplaceGroup(864174916);
            String tip = pm.tipText();
            long tipSize = TextUnits.sp(14);
            I18nKt.Text__4IGK_g(tip, Toolkit.paddingWithMask(empty, 0.0F, 8.0F, 0.0F, 0.0F, 13), bright, tipSize, null, strong, null, 0L, null, new TextAlignValue(3), 0L, 0, false, 0, 0, null, null, composerCore, 200112, 0, 130512);
            composerCore.end(false);
         } else {
            composerCore.beginReplaceGroup(864372231);
            composerCore.end(false);
         }

         composerCore.end(true);
      } else {
         // With nothing changed, the previously emitted panel is kept as it is.
         composerCore.skipToGroupEnd();
      }

      scope = composerCore.endRestartGroup();
      if(scope != null) {
         scope.block = new NoticeRestart(pm, hidden, mod, changed, defaults, (byte)1);
      }

   }

   // Re-runs BufferNotice when its restart scope is invalidated.
   public static UnitValue recomposeBufferNotice(PlaybackManager pm, boolean hidden, UiModifier modifier, int changed, int defaults, ComposerApi composer, int force) {
      // ORing in bit 1 makes the skip check in BufferNotice fail, so the body always runs again.
      BufferNotice(pm, hidden, modifier, composer, ChangedFlags.update(changed | 1), defaults);
      return UnitValue.INSTANCE;
   }

   /**
    * Has the same body as recomposeBufferNotice and also forces the body to run.
    */
   public static UnitValue recomposeBufferNoticeAgain(PlaybackManager pm, boolean hidden, UiModifier modifier, int changed, int defaults, ComposerApi composer, int force) {
      BufferNotice(pm, hidden, modifier, composer, ChangedFlags.update(changed | 1), defaults);
      return UnitValue.INSTANCE;
   }
}
