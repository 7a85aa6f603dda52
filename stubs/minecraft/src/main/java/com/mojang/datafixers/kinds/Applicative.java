// Stand-in for Mojang's DataFixerUpper (com.mojang.datafixers.kinds.Applicative): only the members the record
// codec builder needs (point, map and apply2 to apply6).
package com.mojang.datafixers.kinds;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    interface Mu {
    }

    <A> App<F, A> point(A a);

    <T, R> App<F, R> map(Function<? super T, ? extends R> function, App<F, T> ts);

    <T1, T2, R> App<F, R> apply2(BiFunction<T1, T2, R> function, App<F, T1> t1, App<F, T2> t2);

    <T1, T2, T3, R> App<F, R> apply3(Function3<T1, T2, T3, R> function, App<F, T1> t1, App<F, T2> t2, App<F, T3> t3);

    <T1, T2, T3, T4, R> App<F, R> apply4(Function4<T1, T2, T3, T4, R> function, App<F, T1> t1, App<F, T2> t2,
                                         App<F, T3> t3, App<F, T4> t4);

    <T1, T2, T3, T4, T5, R> App<F, R> apply5(Function5<T1, T2, T3, T4, T5, R> function, App<F, T1> t1, App<F, T2> t2,
                                             App<F, T3> t3, App<F, T4> t4, App<F, T5> t5);

    <T1, T2, T3, T4, T5, T6, R> App<F, R> apply6(Function6<T1, T2, T3, T4, T5, T6, R> function, App<F, T1> t1,
                                                 App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5,
                                                 App<F, T6> t6);
}
