package android.support.v4.view.a;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class z implements ag {

    final y b;
    final u a;

    z(y owner, u provider) {
        this.b = owner;
        this.a = provider;
    }

    @Override
    public boolean a(int virtualViewId, int action, Bundle arguments) {
        return a.a(virtualViewId, action, arguments);
    }

    @Override
    public List a(String partialText, int left) {
        // Every returned item must be an e; results keep the provider's order.
        List nodes = a.a(partialText, left);
        if (nodes == null) {
            return null;
        }
        List infos = new ArrayList();
        int n = nodes.size();
        for (int i = 0; i < n; i++) {
            infos.add(((e) nodes.get(i)).a());
        }
        return infos;
    }

    @Override
    public Object a(int virtualViewId) {
        e info = a.a(virtualViewId);
        // A null from the provider stays null rather than being unwrapped.
        return info == null ? null : info.a();
    }

    @Override
    public Object b(int left) {
        e info = a.b(left);
        return info == null ? null : info.a();
    }

}
