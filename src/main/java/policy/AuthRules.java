/*
 * Static predicates that decide which activation, authentication and biometric path applies. Each
 * call reads fresh data from the active customization (CustomizationManager), the stored account
 * state and current profile (StorageManager), the flow manager and the biometric manager; the
 * class keeps no state of its own. Items of the customization's item list are tested by type:
 * image items through isCandidateValid and the segment helpers, application items through
 * isFactorValid, and credential items through hasSecondaryItem. Each item refers to a response
 * block of the current OtpData profile, and SegmentRanges supplies the per-segment lengths and
 * values that the slot checks compare. Higher-level answers build on lower ones:
 * hasCompleteEntries gates hasSecondaryItem, getActiveTypeId and isBiometricEnabled, and
 * isSlotAllowed feeds isCompletable.
 */
package policy;

import java.util.List;

import app.activation.AbstractBiometricManager;
import app.activation.SecureBuffer;
import app.activation3.ActivationController;
import app.activation3.ActivationFlow;
import app.activation3.BaseActivationHandler;
import app.activation3.FlowBase;
import app.obneza.OtpData;
import app.obneza.RandomBytes;
import app.obneza.SegmentRanges;
import app.help.StateHolder;
import exceptions.ManagerException;
import app.session.ActivationState;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import utils.StringUtils;
import response.DigipassResponse;
import config.ServerItem;
import config.ModeThreeConfig;
import config.ExtendedItem;
import config.ModeTwoConfig;
import config.ActivationItem;
import config.ServerConfig;
import config.SlotConfig;
import items.ApplicationItem;
import items.Boundary;
import items.CredentialItem;
import items.ImageDefinition;

/**
 * Declared abstract and holding only static methods, so callers use it without an instance.
 */
public abstract class AuthRules {

    /**
     * Both mode tests compare getMode, which is read from the payment settings of the active
     * customization on every call.
     */
    public static boolean isModeTwo() {
        return getMode() == 2;
    }

    public static boolean isModeThree() {
        return getMode() == 3;
    }

    public static boolean isDeviceBound() {
        return CustomizationManager.getInstance().isDeviceBound();
    }

    /**
     * Looks only at the current entry of the storage state, not at the stored accounts list, so
     * stored accounts with no current entry give false.
     */
    public static boolean hasPrimaryAccount() {
        return StorageManager.getInstance().getState().getCurrent()!=null;
    }

    /**
     * Returns the same strict-mode flag of the server config as hasQueuedAction.
     */
    public static boolean hasPendingAction() {
        return CustomizationManager.getActiveCustomization().getServerConfig().isStrictMode();
    }

    /**
     * True when the server config is not multi-account; it is the negation of isMultiAccount.
     */
    public static boolean isMultiDevice() {
        return !CustomizationManager.getActiveCustomization().getServerConfig().isMultiAccount();
    }

    /**
     * A segment counts as clear only when SegmentRanges reports both a minimum and a maximum
     * length of zero; min 0 and max 4, for example, is not clear.
     */
    public static boolean isSlotClear(OtpData profile,
                                      ImageDefinition item,
                                      int bindex) {
        int min = SegmentRanges.getMinLength(item, profile, bindex);
        int max = SegmentRanges.getMaxLength(item, profile, bindex);
        if (min == 0 && max == 0) {
            return true;
        }
        return false;
    }

    /**
     * Needs either the account-list option or a current entry, and then no complete entries; with
     * neither precondition the result is false whatever the entries are.
     */
    public static boolean isEligibleSetup() {
        if(CustomizationManager.getActiveCustomization().getOptions().isEnabled() || hasPrimaryAccount())  {
            return !hasCompleteEntries();
        }
        return false;
    }

    /**
     * Each valid item adds one: image items through isCandidateValid, application items through
     * isFactorValid, and credential items through hasSecondaryItem. hasSecondaryItem does not look
     * at the item, so every credential item counts once it is true. Other types count without any
     * test, except StateHolder, which never counts. One valid image plus one object of an unlisted
     * type gives true.
     */
    public static boolean hasMultipleCandidates() {
        List<Object> items = CustomizationManager.getActiveCustomization().getItemList().getItems();
        int counter = 0;

        for(int i=0;i<items.size();++i) {
            Object object = items.get(i);
            if(object instanceof ImageDefinition) {
                if(isCandidateValid((ImageDefinition)object)) {
                    counter += 1;
                }
            } else if(object instanceof ApplicationItem) {
                if(isFactorValid((ApplicationItem)object)) {
                    counter += 1;
                }
            } else if(object instanceof CredentialItem) {
                if(hasSecondaryItem()) {
                    counter += 1;
                }
            } else {
                if(!(object instanceof StateHolder)) {
                    counter += 1;
                }
            }

            // Stops at the second counted item so the remaining items, whose checks read the
            // profile, are not evaluated.
            if(counter > 1) {
                return true;
            }
        }
        // The loop has already returned whenever counter passed 1, so here counter is 0 or 1 and
        // this yields false.
        return counter > 1;
    }

    public static boolean isAccountListMode() {
        return CustomizationManager.getActiveCustomization().getOptions().isEnabled();
    }

    /**
     * True only when exactly one image item is a valid candidate, no PIN must be typed, and its slot
     * block has no segments. An inactive image item, any valid application or credential item, or
     * an unknown item type makes the result false. StateHolder items are ignored.
     */
    public static boolean isSingleEligible() {
        List<Object> items = CustomizationManager.getActiveCustomization().getItemList().getItems();
        int counter = 0;

        for(int i=0;i<items.size();++i) {
            Object object = items.get(i);

            if(object instanceof ImageDefinition) {
                ImageDefinition id = (ImageDefinition)object;
                // isCandidateValid returns true for an inactive image, so this test must run first
                // or an inactive image would be counted as a candidate.
                if(!id.isActive()) {
                    return false;
                }
                if(isCandidateValid(id)) {
                    counter += 1;

                    if(counter > 1) {
                        return false;
                    }
                    // Consulted only once a valid image is found, so a list with no valid image
                    // never reaches the biometric or secure-buffer reads.
                    if(isPinEntryRequired()) {
                        return false;
                    }

                    // The block for the image's id must exist in the current profile, because its
                    // count is read without a presence check.
                    OtpData profile = StorageManager.getCurrentProfile();
                    DigipassResponse.ResponseBlock block = profile.findBlock(id.getBlockId());
                    if(block.getCount() != 0) {
                        return false;
                    }
                }
            } else if(object instanceof ApplicationItem) {
                if(isFactorValid((ApplicationItem)object)) {
                    return false;
                }
            } else if(object instanceof CredentialItem) {
                if(hasSecondaryItem()) {
                    return false;
                }
            } else if(object instanceof StateHolder) {
            } else {
                return false;
            }
        }

        if(counter == 1) {
            return true;
        }
        return false;
    }

    /**
     * Searches for the item whose id equals the default item id. A null or empty id, as judged by
     * StringUtils.isEmpty, gives false. A matching item that fails its check does not end the
     * loop, so a later item with the same id can still give true. Item types other than the three
     * listed are ignored.
     */
    public static boolean hasAnyCandidate() {
        List<Object> items = CustomizationManager.getActiveCustomization().getItemList().getItems();
        String selectedId = CustomizationManager.getActiveCustomization().getItemList().getDefaultItemId();

        if(!StringUtils.isEmpty(selectedId)) {
            for(int i=0;i<items.size();++i) {
                Object object = items.get(i);

                if (object instanceof ImageDefinition) {
                    ImageDefinition id = (ImageDefinition) object;
                    if (selectedId.equals(id.getId())) {
                        if(isCandidateValid(id)) {
                            return true;
                        }
                    }
                } else if(object instanceof CredentialItem) {
                    CredentialItem item = (CredentialItem) object;
                    if(selectedId.equals(item.getId())) {
                        if(hasSecondaryItem()) {
                            return true;
                        }
                    }
                } else if(object instanceof ApplicationItem) {
                    ApplicationItem item = (ApplicationItem)object;
                    if(selectedId.equals(item.getId())) {
                        if(isFactorValid(item)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Like hasAnyCandidate, but a matching image must also have a non-clear type-1 segment
     * (hasSlotOne), and application items never match.
     */
    public static boolean hasSelectedCandidate() {
        List<Object> items = CustomizationManager.getActiveCustomization().getItemList().getItems();
        String selectedId = CustomizationManager.getActiveCustomization().getItemList().getDefaultItemId();

        if(!StringUtils.isEmpty(selectedId)) {
            for(int i=0;i<items.size();++i) {
                Object object = items.get(i);

                if (object instanceof ImageDefinition) {
                    ImageDefinition id = (ImageDefinition)object;
                    if (selectedId.equals(id.getId())) {
                        if(isCandidateValid(id)) {
                            if(hasSlotOne(id)) {
                                return true;
                            }
                        }
                    }
                } else if(object instanceof CredentialItem) {
                    CredentialItem ci = (CredentialItem)object;
                    if(selectedId.equals(ci.getId())) {
                        if(hasSecondaryItem()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The result depends on the fast-track index not being -1. A short-form profile also needs the
     * flagged bit: short and flagged checks the index, short and unflagged gives false, and any
     * other profile checks the index. getCurrentData falls back to the first stored account when
     * there is no current profile.
     */
    public static boolean hasFastTrackSlot() {
        OtpData profile = getCurrentData();

        if(profile.isShortForm()) {
            if (profile.isFlagged()) {
                return CustomizationManager.getActiveCustomization().getCounterSettings().getFastTrackIndex() != -1;
            }
            return false;
        }
        return CustomizationManager.getActiveCustomization().getCounterSettings().getFastTrackIndex() != -1;
    }

    public static boolean hasSecondarySlot() {
        return CustomizationManager.getActiveCustomization().getCounterSettings().getSecondarySlotIndex() != -1;
    }

    /**
     * Walks segments 0 to count-1 of the item's block and returns at the first non-clear segment
     * whose boundary type is 1. The boundaries array must have at least count entries. hasSlotTwo
     * does the same for type 2.
     */
    public static boolean hasSlotOne(ImageDefinition item) {
        OtpData profile = StorageManager.getCurrentProfile();
        DigipassResponse.ResponseBlock block = profile.findBlock(item.getBlockId());
        int count = block.getCount();

        if (count > 0) {
            Boundary[] boundaries = item.getBoundaries();
            for (int j = 0; j < count; j++) {
                if(!isSlotClear(profile, item, j)) {
                    if (boundaries[j].getType() == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same scan as hasSlotOne, with boundary type 2 as the target.
     */
    public static boolean hasSlotTwo(ImageDefinition item) {
        OtpData profile = StorageManager.getCurrentProfile();
        DigipassResponse.ResponseBlock block = profile.findBlock(item.getBlockId());
        int count = block.getCount();

        if (count > 0) {
            Boundary[] boundaries = item.getBoundaries();
            for (int j = 0; j < count; j++) {
                if(!isSlotClear(profile, item, j)) {
                    if (boundaries[j].getType() == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isFirstEntryAllowed() {
        return isFirstEntryAllowedFor(StorageManager.getCurrentProfile());
    }

    /**
     * Uses the slot config of the first server item, so the server config must list at least one
     * item and that item must be a ServerItem. The entry is allowed when that slot index holds
     * exactly one segment with equal min and max values.
     */
    public static boolean isFirstEntryAllowedFor(OtpData c) {
        SlotConfig key = ((ServerItem) CustomizationManager.getActiveCustomization().
                                                        getServerConfig().
                                                        getItems().get(0)).getSlotConfig();

        return isUniqueSlot(c, key.getIndex());
    }

    /**
     * Checks run in this order: a disabled first account gives false, then a missing block gives
     * false, and only after that come the three slot tests. Those tests re-find the block and read
     * its count without a null check, so the presence test has to come first.
     */
    public static boolean isSlotAllowed(OtpData c ) {
        ServerConfig sc = CustomizationManager.getActiveCustomization().getServerConfig();
        ServerItem account = (ServerItem) sc.getItems().get(0);
        SlotConfig key = account.getSlotConfig();

        if(!account.isEnabled()) {
            return false;
        }

        int index = key.getIndex();

        DigipassResponse.ResponseBlock block = c.findBlock(index);
        if(!isPresent(block)) {
            return false;
        }

        // The slot is accepted when it has no segments (basic), exactly one segment with min equal
        // to max (strict), or at least one segment whose first minimum is 0 (secondary).
        boolean strictCondition = isUniqueSlot(c, index);
        boolean basicCondition = isEmptySlot(c, index);
        boolean secondaryCondition = isNonEmptySlot(c, index);
        if(sc.isMultiAccount()) {
            if(!(basicCondition || strictCondition || secondaryCondition)) {
                return false;
            }
        } else {
            // Outside multi-account mode, a block that RandomBytes.isBlockValid accepts is also
            // enough, even when none of the three slot shapes holds.
            if(!(basicCondition || strictCondition || secondaryCondition || RandomBytes.isBlockValid(block))) {
                return false;
            }
        }

        return true;
    }

    /**
     * The first block must exist. If firstChecked is set it must also be valid. If it has
     * segments, only a single segment with minimum value 0 keeps it acceptable: count 1 with min 0
     * stays valid, and count 2 becomes false. The segment rule can only clear the flag and never
     * restore it.
     */
    public static boolean isFactorValid(ApplicationItem item) {
        OtpData profile = getCurrentData();
        int boundary1 = item.getFirstIndex();
        int boundary2 = item.getSecondIndex();

        DigipassResponse.ResponseBlock block1 = profile.findBlock(boundary1);
        DigipassResponse.ResponseBlock block2 = profile.findBlock(boundary2);

        boolean isFirstValid = isPresent(block1);
        if(isFirstValid) {
            if(item.isFirstChecked()) {
                isFirstValid = block1.isValid();
            }
            if(block1.getCount() != 0) {
                if(block1.getCount() == 1) {
                    // The minimum is looked up by the block index boundary1, not by the item.
                    int firstMin = SegmentRanges.getMinValue(boundary1, profile, 0);
                    if(firstMin != 0) {
                        isFirstValid = false;
                    }
                } else {
                    isFirstValid = false;
                }
            }
        } else {
            isFirstValid = false;
        }

        // The second block only needs to exist, plus be valid when secondChecked is set. firstOnly
        // ignores it entirely.
        boolean isSecondValid = isPresent(block2);
        if(isSecondValid) {
            if(item.isSecondChecked()) {
                isSecondValid = block2.isValid();
            }
        }

        if(item.isFirstOnly()) {
            return isFirstValid;
        }
        return isFirstValid && isSecondValid;
    }

    /**
     * An inactive item is reported valid here; callers that must reject inactive images, such as
     * isSingleEligible, test isActive themselves.
     */
    public static boolean isCandidateValid(ImageDefinition item) {
        if(!item.isActive()) {
            return true;
        }

        // With no camera, an item that has a non-clear type-1 segment cannot be used.
        if(!AbstractFlowManager.getInstance().hasCamera()) {
            if(hasSlotOne(item)) {
                return false;
            }
        }

        int index = item.getBlockId();
        DigipassResponse.ResponseBlock block = getCurrentData().findBlock(index);
        if(!isPresent(block)) {
            return false;
        }

        byte count = block.getCount();

        Boundary[] boundaries = item.getBoundaries();
        // Scans all 8 boundary positions, so the boundaries array must hold at least 8 entries. A
        // configured boundary needs a segment at its position: with count 2 and boundary 2
        // configured, j+1 = 3 > 2 gives false. A configured type-2 boundary also needs min byte 0
        // and max byte 0x10 at that position.
        for(int j=0;j<8;++j) {
            Boundary bound = boundaries[j];
            if(bound.isConfigured()) {
                if ((j+1) > count) {
                    return false;
                } else {
                    if (bound.getType() == 2) {
                        if ((block.getMinBytes()[j] != 0) || (block.getMaxBytes()[j] != 0x10)) {
                            return false;
                        }
                    }
                }
            }
        }

        // A required item further needs a block that reports itself valid.
        if(item.isRequired()) {
            if(block.isValid()) {
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * The PIN must be typed only when biometrics are off, the secure buffer is empty, and the
     * profile requires a PIN (isRetired).
     */
    public static boolean isPinEntryRequired() {
        // Biometrics being enabled short-circuits the test before the secure buffer or the stored
        // profile is read.
        if(isBiometricEnabled()) {
            return false;
        }
        if(!SecureBuffer.hasData()) {
            if(StorageManager.getCurrentProfile().isRetired()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPresent(DigipassResponse.ResponseBlock block) {
        if(block != null) {
            return true;
        }
        return false;
    }

    /**
     * True only for a single segment whose min and max values match. Min 5 and max 5 gives true,
     * min 0 and max 9 gives false, and zero segments gives false.
     */
    public static boolean isUniqueSlot(OtpData c, int index) {
        DigipassResponse.ResponseBlock block = c.findBlock(index);
        if(block.getCount() == 1) {
            if(SegmentRanges.getMinValue(index, c, 0) == SegmentRanges.getMaxValue(index, c, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only segment 0 is examined: any segment count above zero with a first minimum of 0 gives
     * true.
     */
    public static boolean isNonEmptySlot(OtpData c, int index) {
        DigipassResponse.ResponseBlock block = c.findBlock(index);
        if(block.getCount() > 0) {
            if(SegmentRanges.getMinValue(index, c, 0) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flag selects the cast. A multi-account entry must be an ActivationItem (mode two
     * config), and any other entry must be an ExtendedItem (mode three config). A mismatched entry
     * throws ClassCastException.
     */
    public static boolean hasSingleCounter(ServerItem entry, boolean isMultiAccount) {
        if(isMultiAccount)  {
            ModeTwoConfig key = ((ActivationItem)entry).getModeTwoConfig();
            // With mode two disabled the primary slot decides; with it enabled the secondary slot
            // decides. In each case a count of exactly 1 gives true.
            if (!key.isEnabled()) {
                if (key.getPrimarySlot().getCount() == 1) {
                    return true;
                }
            } else {
                if (key.getSecondarySlot().getCount() == 1) {
                    return true;
                }
            }
        } else {
            ModeThreeConfig modeThreeKey = ((ExtendedItem)entry).getModeThreeConfig();
            // A disabled mode three config counts as a single counter without looking at its slot.
            if(!modeThreeKey.isEnabled()) {
                return true;
            } else {
                if(modeThreeKey.getSlot().getCount() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first match wins: the first stored account's version when complete entries exist,
     * otherwise the selected account's version in the flow, otherwise the configured mode code.
     * isActiveModeTwo and isActiveModeThree compare this value.
     */
    public static int getActiveTypeId() {
        if (hasCompleteEntries()) {
            return ((ActivationState) StorageManager.getInstance().getState().getAccounts().get(0)).getVersion();
        }
        if(AbstractFlowManager.getInstance().getSelectedAccount() != null) {
            return AbstractFlowManager.getInstance().getSelectedAccount().getVersion();
        }
        return getMode();
    }

    public static boolean isCompletable() {
        OtpData profile = StorageManager.getCurrentProfile();

        // The current profile must be expired and the current entry must pass isSlotAllowed before
        // the server config is consulted.
        if(!profile.isExpired()) {
            return false;
        }

        if(!isCurrentEntryAllowed()) {
            return false;
        }

        {
            ServerConfig serverConfig = CustomizationManager.getActiveCustomization().getServerConfig();
            boolean pinRequired;
            // In multi-account mode the answer is the PIN-required flag of the first server item's
            // slot config. In any other mode a profile that passed the checks above is
            // completable.
            if (serverConfig.isMultiAccount()) {
                pinRequired = ((ServerItem) serverConfig.getItems().get(0)).getSlotConfig().isPinRequired();
                return pinRequired;
            } else {
                return true;
            }
        }
    }

    public static boolean isCurrentEntryAllowed() {
        return isSlotAllowed(StorageManager.getCurrentProfile());
    }

    /**
     * Adds the requirement that a secondary slot index is configured, meaning it is not -1.
     */
    public static boolean isCompletableWithSlot() {
        return isCompletable() && hasSecondarySlot();
    }

    public static int getMode() {
        return CustomizationManager.getActiveCustomization().getPaymentSettings().getModeCode();
    }

    /**
     * True only when complete entries exist and the item list holds any CredentialItem. Which
     * credential item it is does not matter.
     */
    public static boolean hasSecondaryItem() {
        if(hasCompleteEntries()) {
            List<Object> items = CustomizationManager.getActiveCustomization().getItemList().getItems();
            for(int i=0;i<items.size();++i) {
                if(items.get(i) instanceof CredentialItem) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * accu is overwritten on each pass, but the loop breaks as soon as it becomes true, so the
     * result is true when any account has a non-null profile that is both mode 1 or 3 and
     * suspended. An empty list gives false. For accounts [A not suspended, B suspended and mode 1
     * or 3], A leaves false and B sets true, which ends the loop.
     */
    public static boolean hasCompleteEntries() {
        List<ActivationState> list = StorageManager.getInstance().getState().getAccounts();
        boolean accu = false;
        for(int counter=0;counter < list.size();++counter) {
            if(!accu) {
            } else {
                break;
            }
            OtpData profile = StorageManager.getProfile(list.get(counter));
            boolean condition;

            if (profile != null) {
                if (profile.isMode1or3()) {
                    if (profile.isSuspended()) {
                        condition = true;
                    } else {
                        condition = false;
                    }
                } else {
                    condition = false;
                }
            } else {
                condition = false;
            }

            accu = condition;
        }
        return accu;
    }

    // True if a non-clear segment of the item's slot has the given boundary type.
    private static boolean hasMatchingSlot(ImageDefinition imageDefinition, int modeCode) {
        // hasFirstSlot passes 0 here, so modeCode is compared directly with each boundary's type.
        OtpData data = StorageManager.getCurrentProfile();
        DigipassResponse.ResponseBlock block = data.findBlock(imageDefinition.getBlockId());
        byte slotCount = block.getCount();

        if (slotCount > 0) {
            Boundary[] boundaries = imageDefinition.getBoundaries();
            for (int i = 0; i < slotCount; i++) {
                if(!isSlotClear(data, imageDefinition, i)) {
                    Boundary boundary = boundaries[i];
                    if (boundary.getType() == modeCode) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A non-null profile in mode 1 or 3 ends the loop with true; suspension is not needed, unlike
     * in hasCompleteEntries. Profiles that are null or in another mode leave the result false.
     */
    public static boolean hasActiveEntry() {
        List<ActivationState> activationStates = StorageManager.getInstance().getState().getAccounts();
        boolean result = false;
        for (int i = 0; i < activationStates.size(); ++i) {
            if(!result) {
            } else {
                break;
            }

            OtpData prov = StorageManager.getProfile(activationStates.get(i));
            if(prov != null) {
                if(prov.isMode1or3()) {
                    result = true;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * One account gives false. An empty list falls through, and hasCompleteEntries is then false,
     * so that also gives false. With complete entries, exactly two accounts are distinct when
     * their serial numbers differ, and three or more count as distinct. Both profiles must be
     * non-null for the two-account comparison.
     */
    public static boolean hasDistinctItems() {
        List<ActivationState> list = StorageManager.getInstance().getState().getAccounts();
        int items = list.size();
        if(items == 1) {
            return false;
        }

        if(hasCompleteEntries()) {
            if(items == 2) {
                OtpData d0 = StorageManager.getProfile(list.get(0));
                OtpData d1 = StorageManager.getProfile(list.get(1));
                return !(d0.getSerialNumber().equals(d1.getSerialNumber()));
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts from the number of server items. With no camera, each item that hasSingleCounter
     * accepts is subtracted. For example, 3 items with no camera and two single-counter items
     * leave 1, which gives false. With a camera, 2 items give true.
     */
    public static boolean hasMultipleRemaining() {
        boolean result;
        ServerConfig sc = CustomizationManager.getActiveCustomization().getServerConfig();

        int size = sc.getItems().size();
        if(!AbstractFlowManager.getInstance().hasCamera()) {
            List<ServerItem> accounts = sc.getItems();
            for(int i=0;i<accounts.size();++i) {
                result = hasSingleCounter(accounts.get(i), sc.isMultiAccount());
                if(result) {
                    size -= 1;
                }
            }
        }

        return (size > 1);
    }

    public static boolean hasPendingSign() {
        return CustomizationManager.getActiveCustomization().getServerConfig().isRestricted();
    }

    public static boolean isEmptySlot(OtpData c, int index) {
        DigipassResponse.ResponseBlock block = c.findBlock(index);
        if(block.getCount() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Needs all three: secure buffer data, an active payment channel, and a retired profile. This
     * is the reverse of isPinEntryRequired, which needs the buffer to be empty.
     */
    public static boolean canUseFastPath() {
        return SecureBuffer.hasData() &&
                CustomizationManager.getActiveCustomization().getPaymentSettings().getChannelInfo().isActive() &&
                StorageManager.getCurrentProfile().isRetired();
    }

    /**
     * Reports the busy flag of the storage state.
     */
    public static boolean isAuthorized() {
        return StorageManager.getInstance().getState().isBusy();
    }

    public static int getCapacity() {
        return computeLimit(StorageManager.getCurrentProfile());
    }

    /**
     * Counts the stored accounts plus one for a current entry: two accounts and a current entry
     * give 3.
     */
    public static int getCount() {
        int result = StorageManager.getInstance().getState().getAccounts().size();
        if(StorageManager.getInstance().getState().getCurrent() != null) {
            result += 1;
        }
        return result;
    }

    /**
     * Guards against a missing current profile, which gives false instead of reading its mode.
     */
    public static boolean hasCommonFlag() {
        if(StorageManager.getCurrentProfile() != null) {
            return StorageManager.getCurrentProfile().isMode1or3();
        }
        return false;
    }

    public static boolean isActiveModeThree() {
        return getActiveTypeId() == 3;
    }

    public static boolean isActiveModeTwo() {
        return getActiveTypeId() == 2;
    }

    public static boolean hasPrimarySlot() {
        return CustomizationManager.getActiveCustomization().getCounterSettings().getPrimarySlotIndex() != -1;
    }

    /**
     * True only when getBiometricType picks the fingerprint (0) or the face (1) and the governing
     * account has biometrics on. The first stored entry decides when complete entries exist;
     * otherwise the selected account in the flow decides.
     */
    public static boolean isBiometricEnabled() {
        // getBiometricType is evaluated twice, and each call re-reads the counter settings and the
        // biometric manager.
        boolean temp1 = false;
        if (getBiometricType() == 0) {
            temp1 = true;
        }
        boolean temp2 = false;
        if (getBiometricType() == 1) {
            temp2 = true;
        }

        if (!temp1) {
            if (!temp2) {
                return false;
            }
        }
        if (hasCompleteEntries()) {
            return ((ActivationState) StorageManager.getInstance().getState().getAccounts().get(0)).isEnabled();
        }
        // Without complete entries a selected account must exist in the flow manager, because its
        // flag is read directly.
        return AbstractFlowManager.getInstance().getSelectedAccount().isEnabled();
    }

    /**
     * Only multi-account mode can give true. The current step must be a BaseActivationHandler
     * whose activationContext is an ActivationItem, and the result is the secondary slot's active
     * flag when mode two is enabled.
     */
    public static boolean hasPinRequired() {
        if (CustomizationManager.getActiveCustomization().getServerConfig().isMultiAccount()) {
            ActivationItem entry = (ActivationItem)((BaseActivationHandler)AbstractFlowManager.getInstance().getCurrentStep()).activationContext;
            ModeTwoConfig modeTwoConfig = entry.getModeTwoConfig();
            if (modeTwoConfig.isEnabled()) {
                return modeTwoConfig.getSecondarySlot().isActive();
            }
        }
        return false;
    }

    /**
     * The first satisfied test answers: a current profile in mode 1 or 3, then more than one
     * usable server item, then account-list mode with more than one entry counted by getCount.
     */
    public static boolean needsExtraVerification() {
        if(hasCommonFlag()) {
            return true;
        } else if(hasMultipleRemaining()) {
            return true;
        } else if(isAccountListMode() && (getCount() > 1)) {
            return true;
        }
        return false;
    }

    public static boolean hasPositiveAmount() {
        return CustomizationManager.getActiveCustomization().getPaymentSettings().getAmountSettings().getAmount() > 0;
    }

    public static boolean hasRecords() {
        return CustomizationManager.getActiveCustomization().getCounterSettings().getRecords().size() >= 1 ;
    }

    /**
     * Returns 0 for the fingerprint (slot one), 1 for the face (slot two), and 2 when neither applies. A slot
     * counts as available when its index is not -1, and the choice then depends on biometric
     * enrolment and availability.
     */
    public static int getBiometricType() {
        boolean flag1 = CustomizationManager.getActiveCustomization().getCounterSettings().getSlotOneIndex() != -1;
        boolean flag2 = CustomizationManager.getActiveCustomization().getCounterSettings().getSlotTwoIndex() != -1;
        if (flag1 || flag2) {
            boolean faceRecognition = AbstractBiometricManager.getInstance().isEnrolled();
            boolean biometricSupported = AbstractBiometricManager.getInstance().isAvailable();

            // Branches by the two manager flags. Neither available nor enrolled gives 2. Available
            // but not enrolled gives 1 when slot two is configured, else 2. Available and enrolled
            // prefers 1 (slot two), then 0 (slot one). Enrolled but not available gives 0 when
            // slot one is configured, else 2.
            if(!(biometricSupported || faceRecognition)) {
                return 2;
            } else if(biometricSupported && (!faceRecognition)) {
                if(flag2) {
                    return 1;
                }
                return 2;
            } else if(biometricSupported || !faceRecognition) {
                if(flag2) {
                    return 1;
                } else if(flag1) {
                    return 0;
                }
                return 2;
            } else {
                if(flag1) {
                    return 0;
                }
                return 2;
            }
        } else {
            return 2;
        }
    }

    /**
     * Without a current profile it falls back to the first stored account, so at least one account
     * must be stored in that case.
     */
    public static OtpData getCurrentData() {
        OtpData data = StorageManager.getCurrentProfile();
        if(data != null) {
            return data;
        }
        return StorageManager.getProfile((ActivationState) StorageManager.getInstance().getState().getAccounts().get(0));
    }

    /**
     * The flag decides which step type is expected. Mode two needs an ActivationController whose
     * context is an ActivationItem, and mode three needs an ActivationFlow whose context is an
     * ExtendedItem. A disabled config gives false.
     */
    public static boolean hasCompletedFlow(boolean isModeTwo) {
        FlowBase flow = AbstractFlowManager.getInstance().getCurrentStep();
        if(isModeTwo) {
            ActivationItem entry = (ActivationItem)((ActivationController)flow).activationContext;
            ModeTwoConfig modeTwoConfig = entry.getModeTwoConfig();
            if(modeTwoConfig.isEnabled()) {
                boolean condition = true;
                // Being locked out is enough on its own. Otherwise a locked secondary slot counts,
                // and failing that a PIN-locked one.
                if (!modeTwoConfig.isLockedOut()) {
                    condition = modeTwoConfig.getSecondarySlot().isLocked();
                }

                condition = condition ? true : modeTwoConfig.getSecondarySlot().isPinLocked();
                return condition;
            }
        } else {
            ExtendedItem entry = (ExtendedItem)((ActivationFlow)flow).activationContext;
            ModeThreeConfig modeThreeConfig = entry.getModeThreeConfig();
            if(modeThreeConfig.isEnabled()) {
                boolean condition = true;
                // Mirrors the mode two branch: locked out, an active slot, or an expired slot each
                // give true.
                if(!modeThreeConfig.isLockedOut()) {
                    condition = modeThreeConfig.getSlot().isActive();
                }

                condition = condition ? true : modeThreeConfig.getSlot().isExpired();
                return condition;
            }
        }
        return false;
    }

    /**
     * Same early-stop scan as hasCompleteEntries, but only suspension is needed; the profile's
     * mode is not checked.
     */
    public static boolean hasAnyEntryReady() {
        List<ActivationState> list = StorageManager.getInstance().getState().getAccounts();
        boolean accu = false;
        for(int counter=0;counter <list.size();++counter) {
            if(!accu) {
            } else {
                break;
            }
            OtpData profile = StorageManager.getProfile(list.get(counter));
            boolean condition;

            if (profile != null) {
                if (profile.isSuspended()) {
                    condition = true;
                } else {
                    condition = false;
                }
            } else {
                condition = false;
            }

            accu = condition;
        }
        return accu;
    }
    public static boolean isRetryAllowed() {
        return CustomizationManager.getActiveCustomization().getPaymentSettings().isRetryAllowed();
    }

    public static boolean hasFirstSlot(ImageDefinition id) {
        return hasMatchingSlot(id, 0);
    }

    public static boolean hasQueuedAction() {
        return CustomizationManager.getActiveCustomization().getServerConfig().isStrictMode();
    }

    /**
     * Worked example: base 16 hex characters, or 20 digits when locked (a decimal code, as the
     * engine reads it); doubled when active; plus one when a PIN is required. Unlocked, active and
     * PIN-required gives 16*2+1 = 33; none of them gives 16.
     */
    public static int computeLimit(OtpData data) {
        int n = 16;
        if(data.isLocked()) {
            n = 20;
        }
        if(data.isActive())
            n *= 2;
        if(data.isPinRequired())
            n += 1;
        return n;
    }

    /**
     * A PIN-protected (retired) current profile needs a non-empty password, the rule
     * ActivationUtils applies before it calls the engine.
     */
    public static boolean isPasswordMandatory() {
        return StorageManager.getCurrentProfile().isRetired();
    }

    /**
     * The biometric offer has been made once every stored account is marked as asked (expired).
     */
    public static boolean isBiometricOffered() {
        return StorageManager.getInstance().getState().allExpired();
    }

    /**
     * The idle timeout runs when the profile sets a positive timeout.
     */
    public static boolean isIdleTimeoutEnabled() throws ManagerException {
        return CustomizationManager.getActiveCustomization().getProfileInfo().getIdleSettings().getTimeoutSeconds() > 0;
    }

    /**
     * The remaining methods return single flags of the customization's settings without further
     * logic.
     */
    public static boolean isCancelBlocked() {
        return CustomizationManager.getActiveCustomization().getSettings().isCancelBlocked();
    }

    public static boolean isReactivationAllowed() {
        return CustomizationManager.getActiveCustomization().getSettings().isReactivationAllowed();
    }

    public static boolean isUserControlEnabled() {
        return CustomizationManager.getActiveCustomization().getSettings().isUserControlEnabled();
    }

    public static boolean isProfileModeAllowed() {
        return CustomizationManager.getActiveCustomization().getSettings().isProfileModeAllowed();
    }

    public static boolean isPinSecondaryId() {
        return CustomizationManager.getActiveCustomization().getSettings().isPinSecondaryId();
    }
}
