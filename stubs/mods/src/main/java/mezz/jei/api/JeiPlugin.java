// Stand-in for JEI 19's mezz.jei.api.JeiPlugin: marks an IModPlugin class for JEI to find and construct.
package mezz.jei.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JeiPlugin {
}
