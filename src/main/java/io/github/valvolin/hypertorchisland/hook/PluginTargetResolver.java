/*
 * Uses reflection against a caller-supplied class loader to look up the classes, methods, fields
 * and enum constants the hooks need from the system UI plugin (the flashlight screen, its
 * notification and the island windows) and from the host system UI. It bundles the results into
 * PluginTargets or SystemUiTargets value objects. resolvePlugin is strict: nearly every lookup
 * throws when its member is absent, and only a few may come back as null. resolveSystemUi catches
 * every failure and rethrows it unchanged through sneakyThrow. resolveFlashlightManager takes an
 * already resolved PluginTargets and finds the live flashlight manager object held by the plugin
 * component.
 */
package io.github.valvolin.hypertorchisland.hook;

import android.content.Context;
import android.graphics.Region;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Stateless singleton: nothing is cached between calls, so each resolve call repeats every lookup
 * and callers that need the results again should keep the returned targets object.
 */
public final class PluginTargetResolver {
    public static final PluginTargetResolver INSTANCE = new PluginTargetResolver();

    private PluginTargetResolver() {
    }

    /**
     * Builds PluginTargets in one pass, so a single absent class or member aborts the whole
     * result. The failure may be a declared checked exception, or a NoSuchElementException,
     * IllegalStateException or NullPointerException from the stream, enum and null checks below.
     */
    public static PluginTargets resolvePlugin(ClassLoader classLoader) throws ClassNotFoundException,
            IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        // Passing false to Class.forName loads the class without running its static initializers,
        // and every lookup in this method does the same.
        Class<?> pluginBaseClass = Class.forName("miui.systemui.plugins.PluginBase", false, classLoader);
        Method getPluginContextMethod = pluginBaseClass.getDeclaredMethod("getPluginContext");

        Class<?> componentInitializerClass = Class.forName("miui.systemui.dagger.PluginComponentInitializer", false, classLoader);
        Method getPluginComponentMethod = componentInitializerClass.getDeclaredMethod("getPluginComponent");

        Class<?> miFlashlightManagerClass = Class.forName("miui.systemui.flashlight.MiFlashlightManager", false, classLoader);
        Field maxStrengthField = miFlashlightManagerClass.getDeclaredField("maxStrength");
        // Private fields need setAccessible before reading or writing them. Several methods
        // resolved nearby are returned without that call and keep their declared access.
        maxStrengthField.setAccessible(true);
        Method getMiFlashlightLayoutMethod = miFlashlightManagerClass.getDeclaredMethod("getMiFlashlightLayout", Context.class, boolean.class);
        Method dismissMethod = miFlashlightManagerClass.getDeclaredMethod("dismiss", int.class);
        Method hideFlashlightMethod = miFlashlightManagerClass.getDeclaredMethod("hideFlashlight");
        // Picked by name, two parameters and a leading boolean. The second parameter's type is not
        // checked, so any two-argument overload starting with boolean qualifies. If none matches,
        // a NoSuchElementException is thrown.
        Method asyncOperateMethod = findAsyncOperateMethod(miFlashlightManagerClass);
        Method asyncToggleFlashLightMethod = findAsyncToggleFlashLightMethod(miFlashlightManagerClass);
        Method saveLogicStrengthMethod = miFlashlightManagerClass.getDeclaredMethod("saveLogicStrength", float.class);
        Method getLogicStrengthMethod = miFlashlightManagerClass.getDeclaredMethod("getLogicStrength");

        Class<?> miFlashlightLayoutClass = Class.forName("miui.systemui.flashlight.view.MiFlashlightLayout", false, classLoader);
        Method disableStatusBarMethod = miFlashlightLayoutClass.getDeclaredMethod("disableStatusBar");
        Method enableStatusBarMethod = miFlashlightLayoutClass.getDeclaredMethod("enableStatusBar");
        Method isNeedAnimMethod = miFlashlightLayoutClass.getDeclaredMethod("isNeedAnim");
        Method showViewMethod = miFlashlightLayoutClass.getDeclaredMethod("showView");
        Method resumeMethod = miFlashlightLayoutClass.getDeclaredMethod("resume");

        Class<?> miFlashlightControllerClass = Class.forName("miui.systemui.flashlight.MiFlashlightController", false, classLoader);
        Field contextField = miFlashlightControllerClass.getDeclaredField("context");
        contextField.setAccessible(true);
        Field miFlashlightLayoutField = miFlashlightControllerClass.getDeclaredField("miFlashlightLayout");
        miFlashlightLayoutField.setAccessible(true);
        Field miFlashlightManagerField = miFlashlightControllerClass.getDeclaredField("miFlashlightManager");
        miFlashlightManagerField.setAccessible(true);
        Field miFlashlightUiField = miFlashlightControllerClass.getDeclaredField("miFlashlightUi");
        miFlashlightUiField.setAccessible(true);
        Field logicProgressField = miFlashlightControllerClass.getDeclaredField("logicProgress");
        logicProgressField.setAccessible(true);
        Method onStartMethod = miFlashlightControllerClass.getDeclaredMethod("onStart");
        Method onStopMethod = miFlashlightControllerClass.getDeclaredMethod("onStop");
        Method setSeekbarMethod = miFlashlightControllerClass.getDeclaredMethod("setSeekbar", boolean.class);
        Method setSwitchLottieViewMethod = findSetSwitchLottieViewMethod(miFlashlightControllerClass);
        // The parameter is the boxed Boolean, so the lookup must use Boolean.class; boolean.class
        // would not match and would throw NoSuchMethodException.
        Method setSwitchStatusMethod = miFlashlightControllerClass.getDeclaredMethod("setSwitchStatus", Boolean.class);
        setSwitchStatusMethod.setAccessible(true);
        Method getSwitchStatusMethod = miFlashlightControllerClass.getDeclaredMethod("getSwitchStatus");
        getSwitchStatusMethod.setAccessible(true);
        Method setFlashlightStatusMethod = miFlashlightControllerClass.getDeclaredMethod("setFlashlightStatus", float.class);
        setFlashlightStatusMethod.setAccessible(true);
        Method updateFlashlightUiMethod = miFlashlightControllerClass.getDeclaredMethod("updateFlashlightUi", float.class);
        updateFlashlightUiMethod.setAccessible(true);
        Method updateSeekBarProcessMethod = miFlashlightControllerClass.getDeclaredMethod("updateSeekBarProcess", float.class);
        updateSeekBarProcessMethod.setAccessible(true);
        Method getSeekbarContainerMethod = miFlashlightControllerClass.getDeclaredMethod("getSeekbarContainer");
        getSeekbarContainerMethod.setAccessible(true);
        Method getSeekbarTouchViewMethod = miFlashlightControllerClass.getDeclaredMethod("getSeekbarTouchView");
        getSeekbarTouchViewMethod.setAccessible(true);
        Method getSeekBarBgMethod = miFlashlightControllerClass.getDeclaredMethod("getSeekBarBg");
        getSeekBarBgMethod.setAccessible(true);
        Method getSeekbarMethod = miFlashlightControllerClass.getDeclaredMethod("getSeekbar");
        getSeekbarMethod.setAccessible(true);
        Method getSwitchLottieViewMethod = miFlashlightControllerClass.getDeclaredMethod("getSwitchLottieView");
        getSwitchLottieViewMethod.setAccessible(true);
        Method getBottomDrawUpViewMethod = miFlashlightControllerClass.getDeclaredMethod("getBottomDrawUpView");
        getBottomDrawUpViewMethod.setAccessible(true);
        // Optional: null when the method is absent
        Method getSeekBarTouchLengthMethod;
        // Optional lookup: catching Throwable turns both a missing method and a failed
        // setAccessible into null, and resolution goes on.
        try {
            Method method = miFlashlightControllerClass.getDeclaredMethod("getSeekBarTouchLength");
            method.setAccessible(true);
            getSeekBarTouchLengthMethod = method;
        } catch (Throwable ignored) {
            getSeekBarTouchLengthMethod = null;
        }
        // Required, unlike the OpenGL init below: a missing MiFlashlightUi class or
        // setProgress(float) method aborts resolution.
        Method setProgressMethod = Class.forName("miui.systemui.flashlight.effect.MiFlashlightUi", false, classLoader)
                .getDeclaredMethod("setProgress", float.class);
        Method miFlashlightUiInitMethod;
        try {
            // Optional: a missing class yields null through the catch, and a class with no
            // five-argument init yields null through orElse. Only the name and parameter count are
            // checked, so the first such overload in declared order is taken.
            miFlashlightUiInitMethod = Arrays.stream(Class.forName("miui.systemui.flashlight.effect.MiFlashlightUiOpenGl", false, classLoader)
                    .getDeclaredMethods())
                    .filter(method -> "init".equals(method.getName()) && method.getParameterCount() == 5)
                    .findFirst()
                    .orElse(null);
        } catch (Throwable ignored) {
            miFlashlightUiInitMethod = null;
        }

        // The class name carries nested $ segments, so it only resolves while the plugin keeps
        // that exact nesting of the listener inside the controller.
        Class<?> seekBarTouchListenerClass = Class.forName("miui.systemui.flashlight.MiFlashlightController$seekBarOnTouchListener$2$1", false, classLoader);
        Method doTouchMethod = seekBarTouchListenerClass.getDeclaredMethod("doTouch", MotionEvent.class);
        doTouchMethod.setAccessible(true);
        // this$0 is the field an inner class uses for its enclosing instance. It lets code holding
        // the listener reach the object that created it.
        Field outerThisField = seekBarTouchListenerClass.getDeclaredField("this$0");
        outerThisField.setAccessible(true);

        Class<?> toggleChangeReceiverClass = Class.forName("miui.systemui.flashlight.ToggleChangeReceiver", false, classLoader);
        // saveFlashlightShowStatus is declared on the Companion class, so it has to be invoked on
        // the object read from this static field rather than on a ToggleChangeReceiver instance.
        Field companionField = toggleChangeReceiverClass.getDeclaredField("Companion");
        companionField.setAccessible(true);
        Method saveFlashlightShowStatusMethod = Class.forName("miui.systemui.flashlight.ToggleChangeReceiver$Companion", false, classLoader)
                .getDeclaredMethod("saveFlashlightShowStatus", Context.class, boolean.class);

        Class<?> notificationManagerClass = Class.forName("miui.systemui.flashlight.NotificationManager", false, classLoader);
        Method showNotificationMethod = notificationManagerClass.getDeclaredMethod("showNotification", Context.class);
        Method closeNotificationMethod = notificationManagerClass.getDeclaredMethod("closeNotification", Context.class);

        Method addDynamicIslandViewMethod;
        try {
            // Optional: needs exactly two parameters with StatusBarNotification second, and the
            // first parameter is left open. A missing controller class also gives null, because
            // the whole lookup sits inside the try.
            addDynamicIslandViewMethod = Arrays.stream(Class.forName("miui.systemui.notification.focus.FocusNotificationController", false, classLoader)
                    .getDeclaredMethods())
                    .filter(method -> "addDynamicIslandView".equals(method.getName()))
                    .filter(method -> method.getParameterCount() == 2)
                    .filter(method -> method.getParameterTypes()[1] == StatusBarNotification.class)
                    .findFirst()
                    .orElse(null);
        } catch (Throwable ignored) {
            addDynamicIslandViewMethod = null;
        }

        Class<?> windowViewControllerClass = Class.forName("miui.systemui.dynamicisland.window.DynamicIslandWindowViewController", false, classLoader);
        // DynamicIslandData is loaded by name several times with the same loader. Each call
        // returns the same Class object, so these parameter types match the class resolved again
        // below.
        Method windowAddDynamicIslandViewMethod = windowViewControllerClass.getDeclaredMethod(
                "addDynamicIslandView",
                Class.forName("com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData", false, classLoader),
                boolean.class
        );
        Method updateDynamicIslandViewMethod = windowViewControllerClass.getDeclaredMethod(
                "updateDynamicIslandView",
                Class.forName("com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData", false, classLoader),
                boolean.class
        );

        Class<?> dynamicIslandDataClass = Class.forName("com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData", false, classLoader);
        // getMethod finds only public methods, but includes inherited ones, whereas
        // getDeclaredMethod finds any access level declared on that exact class. Changing one call
        // to the other can make a lookup fail.
        Method getKeyMethod = dynamicIslandDataClass.getMethod("getKey");
        Method getViewMethod = dynamicIslandDataClass.getMethod("getView");
        Method setViewMethod = dynamicIslandDataClass.getMethod("setView", View.class);
        Method getFakeViewMethod = dynamicIslandDataClass.getMethod("getFakeView");
        Method setFakeViewMethod = dynamicIslandDataClass.getMethod("setFakeView", View.class);
        Method getExtrasMethod = dynamicIslandDataClass.getMethod("getExtras");

        Class<?> dynamicIslandBaseContentViewClass = Class.forName("miui.systemui.dynamicisland.window.content.DynamicIslandBaseContentView", false, classLoader);
        Method updateExpandedSizeMethod = dynamicIslandBaseContentViewClass.getDeclaredMethod(
                "updateExpandedSize",
                int.class,
                int.class,
                Class.forName("com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData", false, classLoader)
        );
        // This mixes both lookup styles. The getMethod targets must be public and may live in a
        // superclass, while the getDeclaredMethod ones must be declared directly on
        // DynamicIslandBaseContentView.
        Method getCurrentIslandDataMethod = dynamicIslandBaseContentViewClass.getMethod("getCurrentIslandData");
        Method getStateMethod = dynamicIslandBaseContentViewClass.getMethod("getState");
        Method setStateMethod = dynamicIslandBaseContentViewClass.getDeclaredMethod(
                "setState",
                Class.forName("miui.systemui.dynamicisland.event.DynamicIslandState", false, classLoader)
        );
        Method getLastStateMethod = dynamicIslandBaseContentViewClass.getMethod("getLastState");
        Method getExpandedViewMethod = dynamicIslandBaseContentViewClass.getMethod("getExpandedView");
        Method setExpandedViewWidthMethod = dynamicIslandBaseContentViewClass.getDeclaredMethod("setExpandedViewWidth", int.class);
        Method setExpandedViewHeightMethod = dynamicIslandBaseContentViewClass.getDeclaredMethod("setExpandedViewHeight", int.class);
        Method setExpandedViewMarginHorizontalMethod = dynamicIslandBaseContentViewClass.getDeclaredMethod("setExpandedViewMarginHorizontal", int.class);
        Method updateViewLayoutParamsMethod = dynamicIslandBaseContentViewClass.getDeclaredMethod(
                "updateViewLayoutParams",
                View.class,
                int.class,
                int.class
        );
        // Of the content-view methods, only updateViewLayoutParams is made accessible here.
        updateViewLayoutParamsMethod.setAccessible(true);

        Class<?> dynamicIslandContentViewClass = Class.forName("miui.systemui.dynamicisland.window.content.DynamicIslandContentView", false, classLoader);
        Method onIslandClickMethod = dynamicIslandContentViewClass.getDeclaredMethod("onIslandClick");
        // Returned only as a Class object, with no members resolved from it.
        Class<?> dynamicIslandContentFakeViewClass = Class.forName("miui.systemui.dynamicisland.window.content.DynamicIslandContentFakeView", false, classLoader);

        // The state subclasses are returned as Class objects, usable for isInstance tests on
        // values from getState or getLastState.
        Class<?> expandedStateClass = Class.forName("miui.systemui.dynamicisland.event.DynamicIslandState$Expanded", false, classLoader);
        Class<?> bigIslandStateClass = Class.forName("miui.systemui.dynamicisland.event.DynamicIslandState$BigIsland", false, classLoader);
        Class<?> showOnceBigIslandStateClass = Class.forName("miui.systemui.dynamicisland.event.DynamicIslandState$ShowOnceBigIsland", false, classLoader);

        Class<?> touchInteractorClass = Class.forName("miui.systemui.dynamicisland.touch.domain.interactor.DynamicIslandTouchInteractor", false, classLoader);
        // Resolved without setAccessible, unlike the interactor's fields below, which are all
        // opened for reading and writing.
        Method onInterceptTouchEventMethod = touchInteractorClass.getDeclaredMethod("onInterceptTouchEvent", MotionEvent.class, String.class);
        Field initXField = touchInteractorClass.getDeclaredField("initX");
        initXField.setAccessible(true);
        Field initYField = touchInteractorClass.getDeclaredField("initY");
        initYField.setAccessible(true);
        Field directionField = touchInteractorClass.getDeclaredField("direction");
        directionField.setAccessible(true);
        Field interceptedField = touchInteractorClass.getDeclaredField("intercepted");
        interceptedField.setAccessible(true);
        Field downInExpandedField = touchInteractorClass.getDeclaredField("downInExpanded");
        downInExpandedField.setAccessible(true);
        Field touchConstantsField = touchInteractorClass.getDeclaredField("touchConstants");
        touchConstantsField.setAccessible(true);
        Field windowViewField = touchInteractorClass.getDeclaredField("windowView");
        windowViewField.setAccessible(true);
        Field eventCoordinatorField = touchInteractorClass.getDeclaredField("eventCoordinator");
        eventCoordinatorField.setAccessible(true);
        Class<?> eventCoordinatorClass = Class.forName("miui.systemui.dynamicisland.event.DynamicIslandEventCoordinator", false, classLoader);
        Method resetPressMethod = eventCoordinatorClass.getDeclaredMethod("resetPress", boolean.class, boolean.class, boolean.class);
        // Resolved with getMethod, so getTouchSlop must be public, though it may be inherited.
        Method getTouchSlopMethod = Class.forName(
                "miui.systemui.dynamicisland.touch.data.repository.DynamicIslandTouchConstantsRepository",
                false,
                classLoader
        ).getMethod("getTouchSlop");

        Object[] directionValues = Class.forName("miui.systemui.dynamicisland.touch.Direction", false, classLoader).getEnumConstants();
        // getEnumConstants returns null only when the class is not an enum. An enum with no
        // constants gives an empty array instead and fails in the UP search below with
        // NoSuchElementException.
        if (directionValues == null) {
            throw new IllegalStateException("Direction enum empty");
        }
        // Matching on Enum.name() uses the declared constant name, which a toString override
        // cannot change. Both UP and DOWN must exist or resolution throws.
        Object upDirection = Arrays.stream(directionValues)
                .filter(value -> "UP".equals(((Enum<?>) value).name()))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Array contains no element matching the predicate."));
        Object downDirection = Arrays.stream(directionValues)
                .filter(value -> "DOWN".equals(((Enum<?>) value).name()))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Array contains no element matching the predicate."));

        Class<?> windowViewClass = Class.forName("miui.systemui.dynamicisland.window.DynamicIslandWindowView", false, classLoader);
        Method getCurrentExpandedStateMethod = windowViewClass.getMethod("getCurrentExpandedState");
        Method getCurrentBigIslandStateMethod = windowViewClass.getMethod("getCurrentBigIslandState");

        Method getDynamicIslandEventCoordinatorMethod = dynamicIslandBaseContentViewClass.getMethod("getDynamicIslandEventCoordinator");
        Method setUserExpandedMethod = eventCoordinatorClass.getMethod("setUserExpanded", boolean.class);
        Method getUserExpandedMethod = eventCoordinatorClass.getMethod("getUserExpanded");
        Method handleExpandGestureListenerMethod = eventCoordinatorClass.getMethod("handleExpandGestureListener", Region.class);
        Method getWindowViewMethod = eventCoordinatorClass.getMethod("getWindowView");

        // The method itself is optional (orElse null), but the class is not: Class.forName sits
        // outside any try, so a missing safeguards class still aborts resolution.
        Method delayCollapsedMethod = Arrays.stream(Class.forName("miui.systemui.dynamicisland.window.DynamicIslandSafeguardsController", false, classLoader)
                .getDeclaredMethods())
                .filter(method -> "delayCollapsed".equals(method.getName()))
                .filter(method -> method.getParameterCount() == 1)
                .findFirst()
                .orElse(null);
        // The class is looked up again by name, and its windowView field is required, so a missing
        // field throws NoSuchFieldException even when delayCollapsed was absent.
        Field safeguardsWindowViewField = Class.forName("miui.systemui.dynamicisland.window.DynamicIslandSafeguardsController", false, classLoader)
                .getDeclaredField("windowView");
        safeguardsWindowViewField.setAccessible(true);

        Class<?> islandPropertyUpdaterClass = Class.forName("miui.systemui.dynamicisland.anim.ui.animator.IslandPropertyUpdater", false, classLoader);
        // Both arguments must be float, so a change to either parameter type makes this lookup
        // throw.
        Method containerClipRadiusMethod = islandPropertyUpdaterClass.getDeclaredMethod("containerClipRadius", float.class, float.class);
        containerClipRadiusMethod.setAccessible(true);
        Field propertyViewField = islandPropertyUpdaterClass.getDeclaredField("view");
        propertyViewField.setAccessible(true);

        Class<?> dynamicIslandUtilsClass = Class.forName("miui.systemui.dynamicisland.DynamicIslandUtils", false, classLoader);
        Field dynamicIslandUtilsInstanceField = dynamicIslandUtilsClass.getDeclaredField("INSTANCE");
        dynamicIslandUtilsInstanceField.setAccessible(true);
        // Reading a static field makes the class initialize, which the forName call with false had
        // put off. So DynamicIslandUtils' static initializers run here, and a null INSTANCE fails
        // with NullPointerException.
        Object dynamicIslandUtilsInstance = Objects.requireNonNull(dynamicIslandUtilsInstanceField.get(null));
        Method getScreenWidthOldMethod = dynamicIslandUtilsClass.getMethod("getScreenWidthOld", Context.class);

        // Arguments are positional, and many neighbours share the type Method, Field or Class, so
        // a swapped pair would still compile and only fail when used. Values passed without
        // requireNonNull either come from lookups that throw rather than return null, or are the
        // four optional ones that may be null: getSeekBarTouchLength, the OpenGL init,
        // FocusNotificationController's addDynamicIslandView and delayCollapsed.
        return new PluginTargets(
                classLoader,
                Objects.requireNonNull(getPluginContextMethod),
                componentInitializerClass,
                Objects.requireNonNull(getPluginComponentMethod),
                miFlashlightManagerClass,
                maxStrengthField,
                Objects.requireNonNull(getMiFlashlightLayoutMethod),
                Objects.requireNonNull(dismissMethod),
                Objects.requireNonNull(hideFlashlightMethod),
                asyncOperateMethod,
                asyncToggleFlashLightMethod,
                Objects.requireNonNull(saveLogicStrengthMethod),
                Objects.requireNonNull(getLogicStrengthMethod),
                miFlashlightLayoutClass,
                Objects.requireNonNull(disableStatusBarMethod),
                Objects.requireNonNull(enableStatusBarMethod),
                Objects.requireNonNull(isNeedAnimMethod),
                Objects.requireNonNull(showViewMethod),
                Objects.requireNonNull(resumeMethod),
                miFlashlightControllerClass,
                contextField,
                miFlashlightLayoutField,
                miFlashlightManagerField,
                miFlashlightUiField,
                logicProgressField,
                Objects.requireNonNull(onStartMethod),
                Objects.requireNonNull(onStopMethod),
                Objects.requireNonNull(setSeekbarMethod),
                setSwitchLottieViewMethod,
                setSwitchStatusMethod,
                getSwitchStatusMethod,
                setFlashlightStatusMethod,
                updateFlashlightUiMethod,
                updateSeekBarProcessMethod,
                getSeekbarContainerMethod,
                getSeekbarTouchViewMethod,
                getSeekBarBgMethod,
                getSeekbarMethod,
                getSwitchLottieViewMethod,
                getBottomDrawUpViewMethod,
                getSeekBarTouchLengthMethod,
                Objects.requireNonNull(setProgressMethod),
                miFlashlightUiInitMethod,
                doTouchMethod,
                outerThisField,
                toggleChangeReceiverClass,
                companionField,
                Objects.requireNonNull(saveFlashlightShowStatusMethod),
                Objects.requireNonNull(showNotificationMethod),
                Objects.requireNonNull(closeNotificationMethod),
                addDynamicIslandViewMethod,
                windowViewControllerClass,
                Objects.requireNonNull(windowAddDynamicIslandViewMethod),
                Objects.requireNonNull(updateDynamicIslandViewMethod),
                dynamicIslandDataClass,
                Objects.requireNonNull(getKeyMethod),
                Objects.requireNonNull(getViewMethod),
                Objects.requireNonNull(setViewMethod),
                Objects.requireNonNull(getFakeViewMethod),
                Objects.requireNonNull(setFakeViewMethod),
                Objects.requireNonNull(getExtrasMethod),
                dynamicIslandBaseContentViewClass,
                Objects.requireNonNull(updateExpandedSizeMethod),
                Objects.requireNonNull(getCurrentIslandDataMethod),
                Objects.requireNonNull(getStateMethod),
                Objects.requireNonNull(setStateMethod),
                Objects.requireNonNull(getLastStateMethod),
                Objects.requireNonNull(getExpandedViewMethod),
                Objects.requireNonNull(setExpandedViewWidthMethod),
                Objects.requireNonNull(setExpandedViewHeightMethod),
                Objects.requireNonNull(setExpandedViewMarginHorizontalMethod),
                updateViewLayoutParamsMethod,
                dynamicIslandContentViewClass,
                Objects.requireNonNull(onIslandClickMethod),
                dynamicIslandContentFakeViewClass,
                Objects.requireNonNull(expandedStateClass),
                Objects.requireNonNull(bigIslandStateClass),
                Objects.requireNonNull(showOnceBigIslandStateClass),
                touchInteractorClass,
                Objects.requireNonNull(onInterceptTouchEventMethod),
                initXField,
                initYField,
                directionField,
                interceptedField,
                downInExpandedField,
                touchConstantsField,
                windowViewField,
                eventCoordinatorField,
                Objects.requireNonNull(resetPressMethod),
                Objects.requireNonNull(getTouchSlopMethod),
                upDirection,
                downDirection,
                windowViewClass,
                Objects.requireNonNull(getCurrentExpandedStateMethod),
                Objects.requireNonNull(getCurrentBigIslandStateMethod),
                Objects.requireNonNull(getDynamicIslandEventCoordinatorMethod),
                Objects.requireNonNull(setUserExpandedMethod),
                Objects.requireNonNull(getUserExpandedMethod),
                Objects.requireNonNull(handleExpandGestureListenerMethod),
                Objects.requireNonNull(getWindowViewMethod),
                delayCollapsedMethod,
                safeguardsWindowViewField,
                islandPropertyUpdaterClass,
                containerClipRadiusMethod,
                propertyViewField,
                dynamicIslandUtilsClass,
                dynamicIslandUtilsInstance,
                Objects.requireNonNull(getScreenWidthOldMethod)
        );
    }

    /**
     * Declares no checked exceptions, yet any lookup failure reaches the caller with its original
     * type, such as ClassNotFoundException or NoSuchMethodException, because the catch rethrows it
     * through sneakyThrow. Only onPluginLoaded is required; the other members may be null.
     */
    public static SystemUiTargets resolveSystemUi(ClassLoader classLoader) {
        try {
            Class<?> dynamicIslandPluginControllerClass = Class.forName(
                    "com.android.systemui.statusbar.notification.DynamicIslandPluginController",
                    false,
                    classLoader
            );

            // All three parameter types must match exactly. Plugin and PluginLifecycleManager are
            // loaded from the same class loader, so a missing one throws before the method lookup.
            Method onPluginLoadedMethod = dynamicIslandPluginControllerClass.getDeclaredMethod(
                    "onPluginLoaded",
                    Class.forName("com.android.systemui.plugins.Plugin", false, classLoader),
                    Context.class,
                    Class.forName("com.android.systemui.plugins.PluginLifecycleManager", false, classLoader)
            );

            // Takes the first zero-argument method whose name starts with getContent, in declared
            // order, so getContent itself or any longer name with that prefix qualifies. It stays
            // null when none exists.
            Method getContentMethod = null;
            for (Method method : dynamicIslandPluginControllerClass.getDeclaredMethods()) {
                if (method.getName().startsWith("getContent") && method.getParameterCount() == 0) {
                    getContentMethod = method;
                    break;
                }
            }

            // The backing field name differs between builds; try both
            Field currentPluginField = null;
            // _currentPlugin is tried first and currentPlugin is used only if that fails. When
            // neither exists the field stays null, which resolution accepts.
            try {
                Field field = dynamicIslandPluginControllerClass.getDeclaredField("_currentPlugin");
                field.setAccessible(true);
                currentPluginField = field;
            } catch (Throwable ignored) {
            }
            if (currentPluginField == null) {
                try {
                    Field field = dynamicIslandPluginControllerClass.getDeclaredField("currentPlugin");
                    field.setAccessible(true);
                    currentPluginField = field;
                } catch (Throwable ignored) {
                }
            }

            // Optional: a missing class or a changed signature of (boolean, int, UserHandle)
            // leaves this null without failing resolution.
            Method handleFocusNotificationOrStatusMethod = null;
            try {
                handleFocusNotificationOrStatusMethod = Class.forName(
                        "com.android.systemui.controlcenter.policy.MiuiFlashlightControllerImpl",
                        false,
                        classLoader
                ).getDeclaredMethod(
                        "handleFocusNotificationOrStatus",
                        boolean.class,
                        int.class,
                        UserHandle.class
                );
            } catch (Throwable ignored) {
            }

            return new SystemUiTargets(
                    dynamicIslandPluginControllerClass,
                    Objects.requireNonNull(onPluginLoadedMethod),
                    getContentMethod,
                    currentPluginField,
                    handleFocusNotificationOrStatusMethod
            );
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally, so the outer throw never runs. It only tells
            // Java that the method ends here, so that no return statement is needed after the
            // catch.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Invokes getPluginComponent with a null receiver, so that method must be static. A null
     * component gives null at once. Otherwise the named provider field is tried first and then a
     * scan of all fields, and null means neither path found an instance of the manager class.
     */
    public static Object resolveFlashlightManager(PluginTargets targets) throws IllegalAccessException,
            InvocationTargetException {
        Object pluginComponent = targets.getGetPluginComponentMethod().invoke(null);
        if (pluginComponent == null) {
            return null;
        }

        Field flashlightManagerProviderField;
        try {
            // getClass() gives the runtime class and getDeclaredField searches only that class. A
            // provider field declared in a superclass is missed here and by the scan below.
            Field field = pluginComponent.getClass().getDeclaredField("miFlashlightManagerProvider");
            field.setAccessible(true);
            flashlightManagerProviderField = field;
        } catch (Throwable ignored) {
            flashlightManagerProviderField = null;
        }
        if (flashlightManagerProviderField != null) {
            Object provider = flashlightManagerProviderField.get(pluginComponent);
            if (provider != null) {
                // Exceptions thrown by the provider's get() propagate from this path as
                // InvocationTargetException, whereas the scan below swallows them.
                Object manager = invokeProviderGet(provider);
                // isInstance is false for null, so a provider returning null or another type falls
                // through to the scan instead of being returned.
                if (targets.getMiFlashlightManagerClass().isInstance(manager)) {
                    return manager;
                }
            }
        }

        // Fall back to scanning every field for the manager or a provider of it
        for (Field field : pluginComponent.getClass().getDeclaredFields()) {
            // Static fields are read as well, because Field.get ignores its instance argument for
            // them. A field whose read fails is treated as empty and skipped.
            field.setAccessible(true);
            Object value;
            try {
                value = field.get(pluginComponent);
            } catch (Throwable ignored) {
                value = null;
            }
            if (value == null) {
                continue;
            }
            // A field holding the manager directly is returned first. Only then is the value tried
            // as a provider, so for a single field a direct match takes priority over its get().
            if (targets.getMiFlashlightManagerClass().isInstance(value)) {
                return value;
            }
            Object nested;
            try {
                // Any value with a public no-argument get() is invoked, not only real providers.
                // Failures become null and non-matching results are skipped, so the scan moves on
                // to the next field.
                nested = invokeProviderGet(value);
            } catch (Throwable ignored) {
                nested = null;
            }
            if (targets.getMiFlashlightManagerClass().isInstance(nested)) {
                return nested;
            }
        }

        // Null here means no field held the manager or yielded it through get(). The first match
        // in declared field order wins when several would.
        return null;
    }

    /**
     * getMethods covers public methods, including inherited ones, and the first get() with no
     * parameters is invoked. An object with no such method yields null, and an exception thrown
     * inside get() arrives wrapped in InvocationTargetException.
     */
    private static Object invokeProviderGet(Object provider) throws IllegalAccessException, InvocationTargetException {
        for (Method method : provider.getClass().getMethods()) {
            if ("get".equals(method.getName()) && method.getParameterCount() == 0) {
                return method.invoke(provider);
            }
        }
        return null;
    }

    /**
     * A single fixed signature: setSwitchLottieView(boolean) must exist, or NoSuchMethodException
     * aborts resolvePlugin.
     */
    private static Method findSetSwitchLottieViewMethod(Class<?> controllerClass) throws NoSuchMethodException {
        return controllerClass.getDeclaredMethod("setSwitchLottieView", boolean.class);
    }

    /**
     * Chosen by name, two parameters and a boolean first parameter, taking the first match in
     * declared order. With no match it throws NoSuchElementException, which is unchecked and so
     * escapes resolvePlugin without being declared.
     */
    private static Method findAsyncOperateMethod(Class<?> managerClass) {
        return Arrays.stream(managerClass.getDeclaredMethods())
                .filter(method -> "asyncOperate".equals(method.getName()))
                .filter(method -> method.getParameterCount() == 2)
                .filter(method -> method.getParameterTypes()[0] == boolean.class)
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Array contains no element matching the predicate."));
    }

    /**
     * Same search as asyncOperate, but the first parameter must be float. For example,
     * asyncToggleFlashLight(boolean, x) would be rejected even though its name and arity match.
     */
    private static Method findAsyncToggleFlashLightMethod(Class<?> managerClass) {
        return Arrays.stream(managerClass.getDeclaredMethods())
                .filter(method -> "asyncToggleFlashLight".equals(method.getName()))
                .filter(method -> method.getParameterCount() == 2)
                .filter(method -> method.getParameterTypes()[0] == float.class)
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Array contains no element matching the predicate."));
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is not checked at run time, so the original throwable
        // propagates with its real type. At the call site T is inferred as RuntimeException, so
        // the caller needs no throws clause.
        throw (T) thrown;
    }
}
