// Stand-in for JEI 19's mezz.jei.library.startup.JeiStarter: finds the @JeiPlugin classes among the loaded mods'
// classes, and when the client joins a world runs them as JEI does (categories, recipes, GUI handlers, then the
// runtime); when it leaves, tells them the runtime is gone.
package mezz.jei.library.startup;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.library.gui.GuiHelper;
import mezz.jei.library.recipes.RecipeManager;
import mezz.jei.library.runtime.JeiRuntime;
import net.neoforged.fml.ModLoader;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class JeiStarter {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<IModPlugin> plugins;
    @Nullable
    private JeiRuntime runtime;

    public JeiStarter(List<IModPlugin> plugins) {
        this.plugins = List.copyOf(plugins);
    }

    /** Constructs every class annotated @JeiPlugin in the loaded mods (NeoForge's scan data lists them). */
    public static List<IModPlugin> findModPlugins() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<IModPlugin> plugins = new ArrayList<>();
        for (String name : ModLoader.modClasses()) {
            Class<?> clazz;
            try {
                clazz = Class.forName(name, false, loader);
            } catch (Throwable e) {
                continue;
            }
            if (!clazz.isAnnotationPresent(JeiPlugin.class)) continue;
            try {
                plugins.add(clazz.asSubclass(IModPlugin.class).getDeclaredConstructor().newInstance());
            } catch (Throwable e) {
                LOGGER.error("Failed to load mod plugin: {}", name, e);
            }
        }
        return plugins;
    }

    public List<IModPlugin> plugins() {
        return plugins;
    }

    @Nullable
    public JeiRuntime runtime() {
        return runtime;
    }

    public void start() {
        if (runtime != null) stop();
        IJeiHelpers helpers = new Helpers(new GuiHelper());
        RecipeManager recipeManager = new RecipeManager();
        List<IGlobalGuiHandler> guiHandlers = new ArrayList<>();

        // Only three registration steps run here, and no plugin of JEI's own (such as its vanilla
        // crafting categories) is added. JEI also runs further steps, such as subtypes,
        // ingredients, catalysts and transfer handlers.
        callEach("registerCategories", p -> p.registerCategories(new IRecipeCategoryRegistration() {
            @Override
            public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
                for (IRecipeCategory<?> category : recipeCategories) recipeManager.addCategory(category);
            }

            @Override
            public IJeiHelpers getJeiHelpers() {
                return helpers;
            }
        }));
        // The registration handed over is an empty interface, so a plugin's registerRecipes can
        // add nothing here, unlike JEI, where it adds recipes.
        callEach("registerRecipes", p -> p.registerRecipes(new IRecipeRegistration() {
        }));
        callEach("registerGuiHandlers", p -> p.registerGuiHandlers(new IGuiHandlerRegistration() {
            @Override
            public void addGlobalGuiHandler(IGlobalGuiHandler globalGuiHandler) {
                guiHandlers.add(globalGuiHandler);
            }
        }));
        runtime = new JeiRuntime(recipeManager, List.copyOf(guiHandlers));
        JeiRuntime started = runtime;
        callEach("onRuntimeAvailable", p -> p.onRuntimeAvailable(started));
        LOGGER.info("JEI started with {} plugin(s) and {} recipe categories", plugins.size(),
            recipeManager.getCategories().size());
    }

    public void stop() {
        if (runtime == null) return;
        runtime = null;
        callEach("onRuntimeUnavailable", IModPlugin::onRuntimeUnavailable);
    }

    /** Calls a step on every plugin; one plugin failing is logged and does not stop the others. */
    private void callEach(String step, Consumer<IModPlugin> call) {
        for (IModPlugin plugin : plugins) {
            try {
                call.accept(plugin);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.error("Caught an error from mod plugin: {} {} in {}", plugin.getClass(), plugin.getPluginUid(), step, e);
            }
        }
    }

    private record Helpers(IGuiHelper guiHelper) implements IJeiHelpers {
        @Override
        public IGuiHelper getGuiHelper() {
            return guiHelper;
        }
    }
}
